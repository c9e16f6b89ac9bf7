package com.runner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A web server on this machine for the network jobs (the start's "@http port", and the tests).
 * It answers every request with the request line, the headers the jobs set (Content-Type,
 * SOAPAction, Authorization, Cookie, X-*) and the body it received. The query may ask for the
 * answer's type (type=...), status (status=...) and a text said first in the type's charset
 * (say=...); each answer sets the cookie "sessao=1".
 */
public class EchoServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", EchoServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String type = query.getOrDefault("type", "text/plain; charset=utf-8");
        Charset charset = type.contains("charset=") ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.ISO_8859_1;
        StringBuilder text = new StringBuilder(query.getOrDefault("say", ""));
        text.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI().getPath()).append('\n');
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.matches("(?i)content-type|soapaction|authorization|cookie|x-.*")) {
                text.append(name).append(": ").append(String.join(",", values)).append('\n');
            }
        });
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(text.append('\n').toString().getBytes(charset));
        exchange.getRequestBody().transferTo(body);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Set-Cookie", "sessao=1");
        exchange.sendResponseHeaders(Integer.parseInt(query.getOrDefault("status", "200")), body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }
}
