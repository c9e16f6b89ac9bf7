package com.runner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.List;

import pinpad.PinpadServer;

public class PinpadUtilsTest extends PageTest {
    private String pinpad(String action, String args) throws Exception {
        return exec("PinpadUtils", action, args);
    }

    @Test
    public void connectsAfterTheHandshakeSendsATransactionAndHandsItsResultToTheRule() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertEquals("0", pinpad("connection", "[\"127.0.0.1\", \"" + port + "\"]"));

        PinpadServer device = PinpadServer.start(port);
        try {
            assertEquals("1", pinpad("connection", "[\"127.0.0.1\", \"" + port + "\"]"));
            assertEquals("000-000 = CRT|001-000 = 7|009-000 = 0|999-999 = 0",
                    pinpad("sendMessage", "[\"000-000 = CRT\\r\\n001-000 = 7\\r\\n003-000 = 1500\\r\\n999-999 = 0\"]"));
            assertEquals("NO_RESULT", pinpad("awaitingResponse", "[\"pago\", \"falhou\"]"));
            assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"{00000000-0000-0000-0000-000000000001}\",\"funName\":\"pago\","
                    + "\"funArgs\":[\"000-000 = CRT|001-000 = 7|003-000 = 1500|009-000 = 0|030-000 = TRANSACAO APROVADA|999-999 = 0\"]})"), loaded());

            assertEquals("1", pinpad("disConnect", "[]"));
            assertEquals("0", pinpad("verifyConnection", "[]"));
            assertEquals("1", pinpad("connection", "[\"127.0.0.1\", \"" + port + "\"]"));
        } finally {
            device.close();
        }
    }
}
