package com.sollavo.stubs;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the radio backend: a small HTTP server on loopback, started in-process by the start runner and by
 * tests. It answers the app's requests (POST /api/{type}) with the JSON file {data}/api/{type}.json, or
 * {data}/api/{station_id}/{type}.json when there is one for the request's station, where {{server}} stands for its
 * own address; the on-play request gets the preroll that {data}/api/onPlay.json gives its
 * show, if any; a list request with a source gets {data}/api/{type}/{source}.json when there is one. The
 * subscription token request keeps the token until the cancel request with it, and the client features tell whether
 * one is kept (is_subscribed). It keeps what it receives, serves images (GET /images/{name}) as plain placeholders, one solid colour
 * per name, and audio streams (GET /streams/{name}.wav[?seconds=N]) as a generated PCM WAV tone, 30 s unless asked.
 */
public class RadioServer {

    public static final File DEFAULT_DATA = new File("stubs/server-data");

    private final HttpServer server;
    private final File data;
    /** The requests received, in order: the type, then the body. */
    public final List<String[]> received = new CopyOnWriteArrayList<>();
    /** The subscription token the app sent, until it cancels it; the client features tell whether there is one. */
    private volatile String subscriptionToken;

    /** While the phone's network is off, the server is out of its reach: each connection is dropped unanswered. */
    private volatile boolean reachable = true;
    private final Filter network = new Filter() {
        @Override
        public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
            if (reachable) chain.doFilter(exchange);
            else exchange.close();
        }

        @Override
        public String description() {
            return "the phone's network";
        }
    };

    private RadioServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::api).getFilters().add(network);
        server.createContext("/images/", this::image).getFilters().add(network);
        server.createContext("/streams/", this::stream).getFilters().add(network);
        server.start();
    }

    public static RadioServer start(File data) throws IOException {
        return new RadioServer(data);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestURI().getPath().substring("/api/".length());
        String query = exchange.getRequestURI().getQuery();
        received.add(new String[]{type, query != null ? query : body});
        if (type.equals("livestream")) {
            livestream(exchange, query);
            return;
        }
        File file = new File(data, "api/" + type + ".json");
        String station = "";
        try {
            station = new JSONObject(body).optString("station_id");
        } catch (JSONException e) {
            // a body that is not JSON names no station
        }
        if (station.matches("[\\w-]+") && new File(data, "api/" + station + "/" + type + ".json").isFile()) {
            file = new File(data, "api/" + station + "/" + type + ".json");
        }
        String source = arguments(body).optString("source");
        File ofSource = new File(data, "api/" + type + "/" + source + ".json");
        if (!source.isEmpty() && !source.contains("/") && ofSource.isFile()) file = ofSource;
        if (type.equals("subscribeToken")) subscriptionToken = arguments(body).optString("token");
        if (type.equals("cancelSubscription") && arguments(body).optString("token").equals(subscriptionToken)) {
            subscriptionToken = null;
        }
        if (type.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("no " + type).getBytes());
            return;
        }
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{server}}", getUrl());
        if (type.equals("onPlay")) {
            try {
                JSONObject preroll = new JSONObject(json).getJSONObject("prerolls")
                        .optJSONObject(new JSONObject(body).optString("show_id"));
                json = new JSONObject().put("preroll", preroll == null ? JSONObject.NULL : preroll).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        if (type.equals("clientFeatures")) {
            try {
                json = new JSONObject(json).put("is_subscribed", subscriptionToken != null).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The Triton lookup of a mount: the XML of api/livestream/{mount}.xml, which names this server's own stream. */
    private void livestream(HttpExchange exchange, String query) throws IOException {
        String mount = query == null ? "" : query.replaceFirst(".*(^|&)mount=([\\w-]*).*", "$2");
        File file = new File(data, "api/livestream/" + mount + ".xml");
        if (!mount.matches("[\\w-]+") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("no mount " + mount).getBytes());
            return;
        }
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("{{host}}", server.getAddress().getHostString())
                .replace("{{port}}", String.valueOf(server.getAddress().getPort()));
        send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject arguments(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The bodies of the requests of that type received so far. */
    public List<String> received(String type) {
        List<String> bodies = new ArrayList<>();
        for (String[] request : received) {
            if (request[0].equals(type)) bodies.add(request[1]);
        }
        return bodies;
    }

    /** A tone of its own pitch per name: 8 kHz mono 16-bit PCM; a Range request gets its part. */
    private void stream(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        int seconds = query != null && query.startsWith("seconds=") ? Integer.parseInt(query.substring(8)) : 30;
        byte[] wav = wav(exchange.getRequestURI().getPath().hashCode(), seconds);
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = wav.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) to = Math.min(to, Integer.parseInt(bounds[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + wav.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(exchange, range == null ? 200 : 206, "audio/wav", Arrays.copyOfRange(wav, from, to + 1));
    }

    static byte[] wav(int hash, int seconds) {
        int rate = 8000;
        double pitch = 220 + Math.floorMod(hash, 440);
        ByteBuffer samples = ByteBuffer.allocate(rate * seconds * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate * seconds; i++) {
            samples.putShort((short) (8000 * Math.sin(2 * Math.PI * pitch * i / rate)));
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + samples.capacity()).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples.capacity());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array(), 0, 44);
        out.write(samples.array(), 0, samples.capacity());
        return out.toByteArray();
    }

    private void image(HttpExchange exchange) throws IOException {
        int hash = exchange.getRequestURI().getPath().hashCode();
        send(exchange, 200, "image/png", solidPng(64, 64, 0x303030 | (hash & 0xafafaf)));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A PNG of one colour (0xRRGGBB). */
    static byte[] solidPng(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width; x++) {
                    deflater.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] content) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(content);
        png.write(ByteBuffer.allocate(4).putInt(content.length).array());
        png.write(type.getBytes());
        png.write(content);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
