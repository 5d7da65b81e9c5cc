/*
 * STAND-IN for the relay server the app talks to (the real one is not to be had here). A small
 * HTTP server on the JDK's own com.sun.net.httpserver, on 127.0.0.1, with all its state in memory:
 * accounts, single-use key packages, challenges, blind-signed delivery tokens that are spent once,
 * message queues per slot tag, and /downloads/version.json read from a file named at start.
 *
 * Run on its own:  java stubs/relay/RelayStub.java <port> [version.json]
 * The tests and the start command (stubs/host) start it in-process with RelayStub.start(...).
 */
package net.lanreza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RelayStub {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    private static final Pattern WITH_ID = Pattern.compile("^/v1/(accounts|keypackages|queue)/([^/]+)");

    private final HttpServer server;
    private final Path versionFile;
    private final byte[] issuanceSecret = random(16);
    private final Set<String> challenges = new HashSet<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Deque<String>> keyPackages = new HashMap<>();
    private final Map<String, List<String>> queues = new HashMap<>();
    private final Set<String> spent = new HashSet<>();

    private RelayStub(int port, Path versionFile) throws IOException {
        this.versionFile = versionFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a relay on 127.0.0.1; port 0 takes a free one. */
    public static RelayStub start(int port, Path versionFile) throws IOException {
        return new RelayStub(port, versionFile);
    }

    public static void main(String[] args) throws IOException {
        RelayStub relay = start(Integer.parseInt(args[0]), args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("relay stand-in on " + relay.base());
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        int status = 200;
        String reply = "";
        Matcher named = WITH_ID.matcher(path);
        String id = named.find() ? named.group(2) : "";
        String route = method + " " + (id.isEmpty() ? path : named.replaceFirst("/v1/$1/{id}"));
        switch (route) {
            case "GET /v1/tokens/public-key" -> reply = hex(digest(issuanceSecret, 9));
            case "GET /v1/tokens/challenge" -> {
                reply = hex(random(16));
                challenges.add(reply);
            }
            case "POST /v1/tokens/issue" -> {
                byte[] blinded = unhex(field(text, "blinded"));
                if (!accounts.containsKey(field(text, "account"))) status = 403;
                else if (!challenges.remove(field(text, "challenge"))) status = 403;
                else if (blinded == null || blinded.length != 16) status = 400;
                else reply = hex(xor(blinded, issuanceSecret));
            }
            case "POST /v1/accounts/{id}" -> {
                if (accounts.containsKey(id)) status = 409;
                else accounts.put(id, text);
            }
            case "GET /v1/accounts/{id}" -> {
                reply = accounts.getOrDefault(id, "");
                if (!accounts.containsKey(id)) status = 404;
            }
            case "POST /v1/keypackages/{id}" -> {
                if (!challenges.remove(String.valueOf(ex.getRequestHeaders().getFirst("x-lanreza-challenge")))) status = 403;
                else {
                    Matcher m = QUOTED.matcher(text);
                    Deque<String> stored = keyPackages.computeIfAbsent(id, k -> new ArrayDeque<>());
                    while (m.find()) stored.add(m.group(1));
                }
            }
            case "POST /v1/keypackages/{id}/claim" -> {
                String claimed = keyPackages.getOrDefault(id, new ArrayDeque<>()).poll();
                reply = claimed == null ? "" : claimed;
            }
            case "POST /v1/queue/{id}" -> {
                if (!spend(ex.getRequestHeaders().getFirst("x-lanreza-token"))) status = 403;
                else queues.computeIfAbsent(id, k -> new ArrayList<>()).add(hex(body));
            }
            case "GET /v1/queue/{id}" -> {
                List<String> waiting = queues.remove(id);
                StringBuilder json = new StringBuilder("[");
                for (String wire : waiting == null ? List.<String>of() : waiting) {
                    json.append(json.length() > 1 ? "," : "").append('"').append(wire).append('"');
                }
                reply = json.append(']').toString();
            }
            case "GET /downloads/version.json" -> {
                if (versionFile == null || !Files.isRegularFile(versionFile)) status = 404;
                else reply = Files.readString(versionFile);
            }
            default -> status = 404;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    /** A token is t | s with s = t ^ K; each t is accepted once. */
    private boolean spend(String token) {
        byte[] t = token == null ? null : unhex(token);
        if (t == null || t.length != 32) return false;
        byte[] head = java.util.Arrays.copyOf(t, 16);
        byte[] sig = java.util.Arrays.copyOfRange(t, 16, 32);
        return java.util.Arrays.equals(sig, xor(head, issuanceSecret)) && spent.add(hex(head));
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) out[i] = (byte) (a[i] ^ b[i % b.length]);
        return out;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private static byte[] unhex(String s) {
        if (s.length() % 2 != 0 || !s.matches("[0-9a-fA-F]*")) return null;
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    private static long mix(long x) {
        x ^= x >>> 30; x *= 0xbf58476d1ce4e5b9L;
        x ^= x >>> 27; x *= 0x94d049bb133111ebL;
        return x ^ (x >>> 31);
    }

    /** The same 16-byte digest as the core stand-in (stubs/lanreza_ffi), which checks the issuance key with it. */
    private static byte[] digest(byte[] d, long seed) {
        long h1 = 0xcbf29ce484222325L ^ seed, h2 = mix(seed + 1);
        for (byte x : d) {
            h1 = (h1 ^ (x & 0xff)) * 0x100000001b3L;
            h2 = mix(h2 + (x & 0xff) + 0x9e3779b97f4a7c15L);
        }
        long a = mix(h1 ^ d.length), b = mix(h2 ^ h1);
        byte[] out = new byte[16];
        for (int i = 0; i < 8; i++) {
            out[i] = (byte) (a >>> (56 - 8 * i));
            out[8 + i] = (byte) (b >>> (56 - 8 * i));
        }
        return out;
    }
}
