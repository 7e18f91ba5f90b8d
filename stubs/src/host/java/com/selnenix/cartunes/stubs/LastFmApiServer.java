/*
 * Answers Last.fm API calls over loopback HTTP from in-memory accounts and sessions, but unlike
 * the real service it never checks api_key or api_sig, and it requires no timestamp on a scrobble.
 * Its album.search looks only at the albums of FakeMediaStore.tracks(), matching a
 * case-insensitive substring of the album name, gives no paging totals, and points image URLs at
 * PNGs this same server draws.
 */
package com.selnenix.cartunes.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Last.fm web API (ws.audioscrobbler.com/2.0/): a loopback HTTP server answering,
 * in the API's XML, the calls lastfm-java makes for auth.getMobileSession, track.updateNowPlaying,
 * track.scrobble and album.search. Accounts are added with addUser; album.search finds the albums
 * of tracks.csv, with image URLs on this server, which serves a PNG for each. Every API request's
 * parameters are kept for tests to read.
 */
public class LastFmApiServer {

    private final Map<String, String> mPasswords = new ConcurrentHashMap<>();
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    private final List<Map<String, String>> mRequests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer mServer;
    private String mRoot;

    /** An error answer: the API's error code, with the HTTP status Last.fm sends it with. */
    private static class ApiError extends RuntimeException {
        final int mCode;

        ApiError(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    public void addUser(String username, String password) {
        mPasswords.put(username, password);
    }

    /** Returns the root URL for Caller.setApiRootUrl. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mRoot = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        return mRoot + "2.0/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The parameters of each request made for the method, oldest first. */
    public List<Map<String, String>> requests(String method) {
        List<Map<String, String>> result = new ArrayList<>();
        synchronized (mRequests) {
            for (Map<String, String> request : mRequests) {
                if (method.equals(request.get("method"))) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/xml; charset=utf-8";
        byte[] body;
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/art/")) {
            body = png(path.hashCode());
            type = "image/png";
        } else {
            Map<String, String> params = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            mRequests.add(Collections.unmodifiableMap(params));
            String xml;
            try {
                xml = "<lfm status=\"ok\">" + answer(params) + "</lfm>";
            } catch (ApiError e) {
                status = 403;
                xml = "<lfm status=\"failed\"><error code=\"" + e.mCode + "\">" + esc(e.getMessage()) + "</error></lfm>";
            }
            body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> p) {
        String method = String.valueOf(p.get("method"));
        switch (method) {
            case "auth.getMobileSession": {
                String user = p.get("username");
                String password = user == null ? null : mPasswords.get(user);
                if (password == null || !md5(user + md5(password)).equals(p.get("authToken"))) {
                    throw new ApiError(4, "Authentication Failed - You do not have permissions to access the service");
                }
                String key = md5("session:" + user);
                mSessions.put(key, user);
                return "<session><name>" + esc(user) + "</name><key>" + key + "</key><subscriber>0</subscriber></session>";
            }
            case "track.updateNowPlaying":
                checkSession(p);
                return "<nowplaying>" + echo(p, "") + "</nowplaying>";
            case "track.scrobble": {
                checkSession(p);
                StringBuilder xml = new StringBuilder();
                int count = 0;
                // Scrobbles are read from artist[0] up to the first missing index, and each one is
                // accepted with none ignored, whereas the real service takes at most 50 per
                // request and can ignore some of them.
                for (; p.containsKey("artist[" + count + "]"); count++) {
                    xml.append("<scrobble>").append(echo(p, "[" + count + "]")).append("</scrobble>");
                }
                return "<scrobbles accepted=\"" + count + "\" ignored=\"0\">" + xml + "</scrobbles>";
            }
            case "album.search": {
                String query = String.valueOf(p.get("album")).toLowerCase();
                StringBuilder xml = new StringBuilder();
                List<String> found = new ArrayList<>();
                for (String[] track : FakeMediaStore.tracks()) {
                    String artistAlbum = track[2] + " - " + track[3];
                    if (track[3].toLowerCase().contains(query) && !found.contains(artistAlbum)) {
                        found.add(artistAlbum);
                        String art = mRoot + "art/" + URLEncoder.encode(artistAlbum, StandardCharsets.UTF_8).replace("+", "%20");
                        xml.append("<album><name>").append(esc(track[3])).append("</name><artist>").append(esc(track[2]))
                                .append("</artist><image size=\"extralarge\">").append(esc(art + ".png")).append("</image></album>");
                    }
                }
                return "<results for=\"" + esc(String.valueOf(p.get("album"))) + "\"><albummatches>" + xml + "</albummatches></results>";
            }
            default:
                throw new ApiError(3, "Invalid Method - No method with that name in this package");
        }
    }

    private void checkSession(Map<String, String> p) {
        if (p.get("sk") == null || !mSessions.containsKey(p.get("sk"))) {
            throw new ApiError(9, "Invalid session key - Please re-authenticate");
        }
    }

    /** The track a now-playing or scrobble request names, as the API repeats it back. */
    private static String echo(Map<String, String> p, String index) {
        StringBuilder xml = new StringBuilder();
        for (String name : new String[] {"track", "artist", "album", "albumArtist"}) {
            String value = p.get(name + index);
            xml.append('<').append(name).append(" corrected=\"0\">").append(value == null ? "" : esc(value))
                    .append("</").append(name).append('>');
        }
        if (p.containsKey("timestamp" + index)) {
            xml.append("<timestamp>").append(p.get("timestamp" + index)).append("</timestamp>");
        }
        return xml + "<ignoredMessage code=\"0\"></ignoredMessage>";
    }

    /** A small one-colour PNG; the colour comes from the seed so each album's art differs. */
    private static byte[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) {
            image.setRGB(i % 64, i / 64, seed & 0xffffff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
