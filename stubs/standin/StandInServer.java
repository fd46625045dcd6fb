/*
 * Stand-in for three servers the app cannot reach here: the search engines' suggestion servers,
 * the translation service and the app's update server. A small loopback HTTP server (JDK
 * com.sun.net.httpserver, 127.0.0.1 only) that computes each answer from the request:
 *   /suggest?q=...      completions of the query's last word from a small word list, framed as
 *                       engine 1's responses: ["query",["completion",...]]
 *   /translate?q=...    one or more q parameters, translated word by word between English and
 *                       German from a small table (target=de or target=en picks the direction;
 *                       unknown words stay as they are):
 *                       {"data":{"translations":[{"translatedText":"..."},...]}}
 *   /update...          the update message the server was started with (any path starting so).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer {

    private static final String[] WORDS = {"apple", "april", "bank", "beach", "berlin", "bicycle", "book",
            "car", "cat", "city", "coffee", "dog", "dollar", "football", "garden", "house", "london",
            "map", "movie", "music", "news", "paris", "pizza", "recipe", "restaurant", "school", "shoes",
            "train", "translate", "water", "weather", "weather tomorrow", "wikipedia"};
    private static final String[][] EN_DE = {{"house", "haus"}, {"dog", "hund"}, {"cat", "katze"},
            {"water", "wasser"}, {"weather", "wetter"}, {"book", "buch"}, {"city", "stadt"}, {"car", "auto"},
            {"train", "zug"}, {"today", "heute"}, {"tomorrow", "morgen"}, {"good", "gut"}, {"and", "und"},
            {"the", "der"}, {"school", "schule"}, {"shoes", "schuhe"}, {"news", "nachrichten"}};
    private static final Map<String, String> TO_DE = new HashMap<>();
    private static final Map<String, String> TO_EN = new HashMap<>();

    static {
        for (String[] pair : EN_DE) {
            TO_DE.put(pair[0], pair[1]);
            TO_EN.put(pair[1], pair[0]);
        }
    }

    private final HttpServer server;
    private final String updateMessage;

    private StandInServer(int port, String updateMessage) throws IOException {
        this.updateMessage = updateMessage;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/suggest", exchange -> reply(exchange, "application/json", suggest(exchange)));
        server.createContext("/translate", exchange -> reply(exchange, "application/json", translate(exchange)));
        server.createContext("/update", exchange -> reply(exchange, "text/plain", this.updateMessage));
        server.start();
    }

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param port          the port, or 0 to let the system choose one
     * @param updateMessage the answer to update checks, e.g.
     *                      [latest_version=6.0][min_api_level=16]&lt;en&gt;&lt;title&gt;…&lt;/title&gt;&lt;message&gt;…&lt;/message&gt;&lt;/en&gt;
     */
    public static StandInServer start(int port, String updateMessage) throws IOException {
        return new StandInServer(port, updateMessage);
    }

    /** The port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server at once. */
    public void stop() {
        server.stop(0);
    }

    /**
     * Args: port (0 = choose) and the update message ("[]", no update, when left out). Prints the
     * base URL and serves until killed.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer standIn = start(port, args.length > 1 ? args[1] : "[]");
        System.out.println("http://127.0.0.1:" + standIn.getPort() + "/");
    }

    /** Completions of the query's last word, framed as engine 1 frames them. */
    private static String suggest(HttpExchange exchange) throws UnsupportedEncodingException {
        List<String> queries = params(exchange, "q");
        String query = queries.isEmpty() ? "" : queries.get(0);
        int lastSpace = query.lastIndexOf(' ');
        String head = query.substring(0, lastSpace + 1);
        String lastWord = query.substring(lastSpace + 1).toLowerCase();
        List<String> completions = new ArrayList<>();
        for (String word : WORDS) {
            if (!lastWord.isEmpty() && word.startsWith(lastWord) && completions.size() < 5) {
                completions.add(quote(head + word));
            }
        }
        return "[" + quote(query) + ",[" + String.join(",", completions) + "]]";
    }

    /** Each q parameter translated word by word, in the order they were sent. */
    private static String translate(HttpExchange exchange) throws UnsupportedEncodingException {
        List<String> targets = params(exchange, "target");
        String target = targets.isEmpty() ? "" : targets.get(0);
        List<String> translations = new ArrayList<>();
        for (String text : params(exchange, "q")) {
            List<String> words = new ArrayList<>();
            for (String word : text.split(" ", -1)) {
                String lower = word.toLowerCase();
                // With a target other than de or en, or none at all, each word is tried as English
                // first and then as German; the Translate v2 API this answers for treats target as
                // required.
                String found = target.equals("de") ? TO_DE.get(lower) : target.equals("en") ? TO_EN.get(lower)
                        : TO_DE.containsKey(lower) ? TO_DE.get(lower) : TO_EN.get(lower);
                words.add(found == null ? word : found);
            }
            // Each entry holds only translatedText, whereas Translate v2 also returns
            // detectedSourceLanguage when no source is sent; source and key parameters are never
            // read here, so no request is refused.
            translations.add("{\"translatedText\":" + quote(String.join(" ", words)) + "}");
        }
        return "{\"data\":{\"translations\":[" + String.join(",", translations) + "]}}";
    }

    /** All decoded values of the named query parameter, in request order. */
    private static List<String> params(HttpExchange exchange, String name) throws UnsupportedEncodingException {
        List<String> values = new ArrayList<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals != -1 && pair.substring(0, equals).equals(name)) {
                values.add(URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    /** A JSON string literal. */
    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
