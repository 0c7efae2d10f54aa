/*
 * Stand-in for the songs' web host: a small HTTP server on this machine. Every path
 * /songs/NAME.wav answers a short generated song (a one-second WAV tone whose pitch follows the
 * name), so it serves the URLs that res/values/arrays.xml names; any other /songs/ path is 404 and
 * the root is a plain HTML page. Run it with `java stubs/SongServer.java [port]` (port 8597 by
 * default); the tests start it on a free port.
 */
package com.fensalia.songs.ikhits;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class SongServer {
    private static final int SAMPLE_RATE = 8000;
    private final HttpServer server;

    public SongServer(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", exchange -> answer(exchange, 200, "text/html", "<html><body><h1>Songs</h1></body></html>".getBytes(StandardCharsets.UTF_8)));
        this.server.createContext("/songs/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/songs/".length());
            if (name.endsWith(".wav")) {
                answer(exchange, 200, "audio/wav", song(name));
            } else {
                answer(exchange, 404, "text/plain", "No such song".getBytes(StandardCharsets.UTF_8));
            }
        });
        this.server.start();
    }

    public String url(String path) {
        return "http://localhost:" + this.server.getAddress().getPort() + path;
    }

    public void stop() {
        this.server.stop(0);
    }

    /**
     * One second of 16-bit mono sine tone at a pitch between 220 and 660 Hz, chosen by the name.
     */
    static byte[] song(String name) {
        double frequency = 220 + Math.floorMod(name.hashCode(), 441);
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * SAMPLE_RATE).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * SAMPLE_RATE).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(2 * SAMPLE_RATE).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * SAMPLE_RATE);
        for (int i = 0; i < SAMPLE_RATE; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
        }
        return wav.array();
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        SongServer server = new SongServer(args.length > 0 ? Integer.parseInt(args[0]) : 8597);
        System.out.println("Serving songs at " + server.url("/songs/"));
    }
}
