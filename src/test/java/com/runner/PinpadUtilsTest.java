/*
 * Tests the pinpad service over TCP. Messages are lines of "NNN-NNN = value" fields joined by CRLF
 * and closed by a "999-999" field, and answers come back with their fields joined by "|". The
 * first test talks to PinpadServer on a free port. The second uses a hand-written peer that hangs
 * up at chosen points. connection returns "1" after a handshake and "0" when none completes.
 * awaitingResponse hands the final answer to a success or failure rule on a fixed target.
 */
package com.runner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import pinpad.PinpadServer;

public class PinpadUtilsTest extends PageTest {
    private String pinpad(String action, String args) throws Exception {
        return exec("PinpadUtils", action, args);
    }

    @Test
    public void connectsAfterTheHandshakeSendsATransactionAndHandsItsResultToTheRule() throws Exception {
        int port = freePort();
        // Nothing listens on the port yet, so no handshake happens and the result is "0".
        assertEquals("0", pinpad("connection", "[\"127.0.0.1\", \"" + port + "\"]"));

        PinpadServer device = PinpadServer.start(port);
        try {
            assertEquals("1", pinpad("connection", "[\"127.0.0.1\", \"" + port + "\"]"));
            // The immediate answer is returned joined by "|". Field 003-000, which the request
            // sent, only shows in the final result.
            assertEquals("000-000 = CRT|001-000 = 7|009-000 = 0|999-999 = 0",
                    pinpad("sendMessage", "[\"000-000 = CRT\\r\\n001-000 = 7\\r\\n003-000 = 1500\\r\\n999-999 = 0\"]"));
            // The call returns at once, and the final result reaches the "pago" rule as a loaded
            // URL.
            assertEquals("NO_RESULT", pinpad("awaitingResponse", "[\"pago\", \"falhou\"]"));
            assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"{00000000-0000-0000-0000-000000000001}\",\"funName\":\"pago\","
                    + "\"funArgs\":[\"000-000 = CRT|001-000 = 7|003-000 = 1500|009-000 = 0|030-000 = TRANSACAO APROVADA|999-999 = 0\"]})"), loaded());

            assertEquals("1", pinpad("disConnect", "[]"));
            // After disConnect no connection remains, and the same device can be connected again.
            assertEquals("0", pinpad("verifyConnection", "[]"));
            assertEquals("1", pinpad("connection", "[\"127.0.0.1\", \"" + port + "\"]"));
        } finally {
            // Closing in finally frees the port even when an assert fails.
            device.close();
        }
    }

    @Test
    public void aPinpadThatHangsUpFailsTheHandshakeOrEndsTheWaitInTheErrorRule() throws Exception {
        // The test thread is the client, and the peer's thread accepts two connections in turn.
        try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // It reads the handshake, then hangs up at once; the second time it answers first.
            Thread device = new Thread(() -> {
                // An empty reply closes right after the handshake, so the first connection gives
                // "0". The second writes a closing field first, so it connects and then hangs up
                // during the wait.
                for (String reply : new String[]{"", "999-999 = 0\r\n"}) {
                    try (Socket client = peer.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        // Reads the handshake up to its 999-999 field, or until the stream ends.
                        for (String line = in.readLine(); line != null && !line.startsWith("999-999"); line = in.readLine()) {
                            // the handshake's fields
                        }
                        client.getOutputStream().write(reply.getBytes());
                    } catch (IOException e) {
                        // the test ends
                    }
                }
            });
            device.start();
            String address = "[\"127.0.0.1\", \"" + peer.getLocalPort() + "\"]";
            assertEquals("0", pinpad("connection", address));
            // Called between the two attempts; its result is not checked.
            pinpad("disConnect", "[]");
            assertEquals("1", pinpad("connection", address));
            pinpad("awaitingResponse", "[\"pago\", \"falhou\"]");
            // The peer closed without a transaction answer, so the wait ends in the failure rule
            // with the pinpad-closed message.
            assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"{00000000-0000-0000-0000-000000000001}\",\"funName\":\"falhou\","
                    + "\"funArgs\":[\"Conexão encerrada pelo pinpad.\"]})"), loaded());
        }
    }
}
