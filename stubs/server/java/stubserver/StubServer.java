// Stub: one small server on 127.0.0.1:443 standing in for the web services the app calls: the chart
// (charts.example), the lyrics API (lyrics.example), the rights and licensed-lyrics API
// (lyricfind.example) and the clickstream (services.example). Every answer is computed from
// stubs/server/data.json. The JVM reaches it through stubs/hosts (-Djdk.net.hosts.file) and trusts
// the certificate that start() makes with keytool in the key store named by
// -Djavax.net.ssl.trustStore. Tests switch a simulated outage with POST /outage.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static final String DIR = System.getProperty("user.dir") + "/stubs/server/";
    private static final String IMAGE_URL = "https://lyrics.example/images/cover.png";
    private static final JSONArray RECEIVED = new JSONArray();

    /**
     * While on, every service answers 503, as in an outage; POST "on" or "off" to /outage of any of
     * the names switches it.
     */
    private static volatile boolean sOutage;

    private final JSONObject mData;

    private StubServer(JSONObject data) {
        mData = data;
    }

    /**
     * Makes the key store when it is missing and starts the server in a process of its own (it is
     * stopped when this JVM ends); does nothing when something already listens on the port.
     */
    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        String storePath = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (!new File(storePath).exists()) {
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "stub",
                    "-dname", "CN=stub", "-validity", "30", "-keystore", storePath, "-storepass", password,
                    "-ext", "SAN=dns:charts.example,dns:services.example,dns:lyrics.example,dns:lyricfind.example")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Djavax.net.ssl.trustStore=" + storePath, "-Djavax.net.ssl.trustStorePassword=" + password,
                StubServer.class.getName()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 200 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        String data = new String(Files.readAllBytes(new File(DIR + "data.json").toPath()), StandardCharsets.UTF_8);
        StubServer stub = new StubServer(new JSONObject(data));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body;
        String type = "application/json";
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            Object answer = null;
            if (path.equals("/outage")) {
                sOutage = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).equals("on");
                answer = new JSONObject().put("outage", sOutage);
            } else if (sOutage) {
                code = 503;
                answer = new JSONObject().put("error", "unavailable");
            } else if (path.equals("/images/cover.png")) {
                type = "image/png";
                answer = Files.readAllBytes(new File(DIR + "cover.png").toPath());
            } else if (host.equals("charts.example")) {
                answer = chart();
            } else if (host.equals("services.example")) {
                code = 202;
                answer = clickstream(exchange);
            } else if (host.equals("lyrics.example")) {
                answer = lyricsApi(path, query);
            } else if (host.equals("lyricfind.example")) {
                answer = rightsApi(path, query);
            }
            if (answer == null) {
                code = 404;
                answer = new JSONObject().put("error", "not found");
            }
            body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            code = 400;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * POST keeps a batch, which must hold an "events" array; GET lists the batches kept so far.
     */
    private static Object clickstream(HttpExchange exchange) throws IOException, JSONException {
        synchronized (RECEIVED) {
            if (exchange.getRequestMethod().equals("POST")) {
                JSONObject batch = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                batch.getJSONArray("events");
                RECEIVED.put(batch);
                return new JSONObject();
            }
            return new JSONObject().put("batches", RECEIVED);
        }
    }

    private JSONObject chart() throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray chart = mData.getJSONArray("chart");
        for (int i = 0; i < chart.length(); i++) {
            JSONObject entry = chart.getJSONObject(i);
            JSONObject track = new JSONObject().put("name", entry.getString("song")).put("id", entry.getString("id"))
                    .put("artists", new JSONArray().put(new JSONObject().put("name", entry.getString("artist"))))
                    .put("image", new JSONObject().put("url", IMAGE_URL));
            items.put(new JSONObject().put("track", track));
        }
        return new JSONObject().put("entries", new JSONObject().put("items", items));
    }

    private Object lyricsApi(String path, Map<String, String> query) throws JSONException {
        String q = query.getOrDefault("query", "").toLowerCase();
        JSONArray results = new JSONArray();
        JSONArray artists = mData.getJSONArray("artists");
        for (int a = 0; a < artists.length(); a++) {
            JSONObject artist = artists.getJSONObject(a);
            String artistName = artist.getString("name");
            if (path.equals("/api/artist") && artistName.equalsIgnoreCase(query.get("artist"))) {
                return result(artist(artist));
            }
            if (path.equals("/api/search/artist") && artistName.toLowerCase().contains(q)) {
                results.put(artistLink(artistName));
            }
            JSONArray albums = artist.optJSONArray("albums");
            for (int b = 0; albums != null && b < albums.length(); b++) {
                JSONObject album = albums.getJSONObject(b);
                if (path.equals("/api/album") && artistName.equalsIgnoreCase(query.get("artist"))
                        && album.getString("name").equalsIgnoreCase(query.get("album"))) {
                    return result(album(artistName, album));
                }
            }
            for (JSONObject[] song : songs(artist)) {
                String songName = song[0].getString("name");
                JSONObject found = song(artistName, song[1], song[0]);
                if (path.equals("/api/song") && artistName.equalsIgnoreCase(query.get("artist"))
                        && songName.equalsIgnoreCase(query.get("song"))) {
                    return result(found.put("lyrics", song[0].getString("lyrics")));
                }
                String lyrics = song[0].getString("lyrics");
                int at = lyrics.toLowerCase().indexOf(q);
                if (path.equals("/api/search/song") && songName.toLowerCase().contains(q)) {
                    results.put(found);
                } else if (path.equals("/api/search/lyrics") && !q.isEmpty() && at >= 0) {
                    String highlight = lyrics.substring(0, at) + "<b>" + lyrics.substring(at, at + q.length())
                            + "</b>" + lyrics.substring(at + q.length());
                    results.put(found.put("highlights", new JSONArray().put(highlight)));
                }
            }
        }
        return path.startsWith("/api/search/") ? result(results) : null;
    }

    /**
     * The answer to report is the song's rights code, 404 for a song it does not know; lyrics gives
     * the licensed lyrics of a song whose code is 101.
     */
    private Object rightsApi(String path, Map<String, String> query) throws JSONException {
        JSONArray artists = mData.getJSONArray("artists");
        for (int a = 0; a < artists.length(); a++) {
            JSONObject artist = artists.getJSONObject(a);
            for (JSONObject[] song : songs(artist)) {
                if (artist.getString("name").equalsIgnoreCase(query.get("artist"))
                        && song[0].getString("name").equalsIgnoreCase(query.get("song"))) {
                    int code = song[0].getInt("code");
                    if (path.equals("/api/report")) {
                        return new JSONObject().put("response", new JSONObject().put("code", code));
                    }
                    if (path.equals("/api/lyrics") && code == 101) {
                        return new JSONObject().put("track", new JSONObject().put("lyrics", song[0].getString("lyrics"))
                                .put("writer", song[0].optString("writer")).put("copyright", song[0].optString("copyright")));
                    }
                }
            }
        }
        return path.equals("/api/report") ? new JSONObject().put("response", new JSONObject().put("code", 404)) : null;
    }

    /**
     * Each song of the artist with its album, or null for the artist's other songs.
     */
    private static JSONObject[][] songs(JSONObject artist) throws JSONException {
        java.util.List<JSONObject[]> songs = new java.util.ArrayList<>();
        JSONArray albums = artist.optJSONArray("albums");
        for (int b = 0; albums != null && b < albums.length(); b++) {
            JSONArray albumSongs = albums.getJSONObject(b).getJSONArray("songs");
            for (int s = 0; s < albumSongs.length(); s++) {
                songs.add(new JSONObject[] {albumSongs.getJSONObject(s), albums.getJSONObject(b)});
            }
        }
        JSONArray other = artist.optJSONArray("songs");
        for (int s = 0; other != null && s < other.length(); s++) {
            songs.add(new JSONObject[] {other.getJSONObject(s), null});
        }
        return songs.toArray(new JSONObject[0][]);
    }

    private static JSONObject artist(JSONObject artist) throws JSONException {
        String name = artist.getString("name");
        JSONArray albums = new JSONArray();
        JSONArray dataAlbums = artist.optJSONArray("albums");
        for (int b = 0; dataAlbums != null && b < dataAlbums.length(); b++) {
            JSONObject album = dataAlbums.getJSONObject(b);
            albums.put(new JSONObject().put("name", album.getString("name")).put("year", album.getInt("year"))
                    .put("url", apiUrl("album", "artist", name, "album", album.getString("name"))));
        }
        JSONArray songs = new JSONArray();
        JSONArray other = artist.optJSONArray("songs");
        for (int s = 0; other != null && s < other.length(); s++) {
            songs.put(songLink(name, other.getJSONObject(s).getString("name")));
        }
        return new JSONObject().put("name", name).put("albums", albums).put("songs", songs).put("large_image", IMAGE_URL);
    }

    private static JSONObject album(String artistName, JSONObject album) throws JSONException {
        JSONArray songs = new JSONArray();
        JSONArray albumSongs = album.getJSONArray("songs");
        for (int s = 0; s < albumSongs.length(); s++) {
            songs.put(songLink(artistName, albumSongs.getJSONObject(s).getString("name")));
        }
        return new JSONObject().put("name", album.getString("name")).put("year", album.getInt("year"))
                .put("genres", album.optJSONArray("genres") == null ? new JSONArray() : album.getJSONArray("genres"))
                .put("songs", songs).put("large_image", IMAGE_URL)
                .put("artist", artistLink(artistName));
    }

    private static JSONObject song(String artistName, JSONObject album, JSONObject song) throws JSONException {
        JSONObject found = songLink(artistName, song.getString("name")).put("large_image", IMAGE_URL)
                .put("artist", artistLink(artistName));
        if (album != null) {
            found.put("album", new JSONObject().put("name", album.getString("name"))
                    .put("url", apiUrl("album", "artist", artistName, "album", album.getString("name"))));
        }
        return found;
    }

    private static JSONObject artistLink(String artistName) throws JSONException {
        return new JSONObject().put("name", artistName).put("url", apiUrl("artist", "artist", artistName));
    }

    private static JSONObject songLink(String artistName, String songName) throws JSONException {
        return new JSONObject().put("name", songName).put("url", apiUrl("song", "artist", artistName, "song", songName))
                .put("articleUrl", "https://lyrics.example/wiki/" + encode(artistName + ":" + songName));
    }

    private static JSONObject result(Object result) throws JSONException {
        return new JSONObject().put("result", result);
    }

    private static String apiUrl(String path, String... keyValues) {
        StringBuilder url = new StringBuilder("https://lyrics.example/api/").append(path);
        for (int i = 0; i < keyValues.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(keyValues[i]).append('=').append(encode(keyValues[i + 1]));
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        return values;
    }
}
