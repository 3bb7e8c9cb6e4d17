// Stand-in for the game's score server (<serverName>.games.example and <serverName>.cardgames.example:
// VerifiedA.php, ReportStatsA.php, CreateAlias.php), reached through the JVM's proxy settings.
package com.cyreno.spiderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's score server, on 127.0.0.1 only. The app's addresses stay as they are
 * (http://{serverName}.games.example/Spider/VerifiedA.php, http://{serverName}.cardgames.example/
 * Spider/ReportStatsA.php, https://{serverName}.cardgames.example/Spider/CreateAlias.php): the
 * JVM's proxy settings point at this server's port, which takes plain proxied requests and
 * CONNECT tunnels; a tunnel ends in TLS with the key in javax.net.ssl.keyStore (the build makes it
 * with keytool, and the app trusts it through javax.net.ssl.trustStore). The host is not checked,
 * only the path.
 * <ul>
 * <li>VerifiedA.php ({@code d} suits, {@code r} unrestricted deal, {@code g} game id, {@code c}
 * daily date yyyyMMdd): the XML that WinDeal parses, for a deal of the deal file: the daily deal of
 * that date and suit count, the deal with id g, or else the next deal of that suit count (in turn);
 * 404 when there is none. Its score tables hold the rows reported for that deal and deal mode by
 * players with an alias: best score, fewest moves and first plays, one row per player, at most 10
 * (25 for a daily deal).</li>
 * <li>ReportStatsA.php: keeps the reported row when its signature (MD5 of the query) holds;
 * answers "OK", or "ERR S" for a bad signature, "ERR M" for a missing value.</li>
 * <li>CreateAlias.php ({@code u} player id, {@code a} alias): "OK alias", or "ERR M" (no alias),
 * "ERR B" (not letters, digits, space, '_', '-' or '.', or over 30), "ERR D" (taken by another
 * player), "ERR N" (no player id).</li>
 * </ul>
 * Answers are made under the server object's lock: a caller holding it keeps a request waiting.
 * <p>
 * The deal file has one deal a line: {@code id suits date deck solution}, date yyyy-MM-dd for a
 * daily deal or "-", deck the 312 characters of the deal in deal order, solution 3 characters a
 * move; '#' starts a comment. Without a file the server uses deals.txt beside this class.
 * <p>
 * Run: java -cp target/classes com.cyreno.spiderserver.StandInGameServer [port [dealfile]], with
 * -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=... for the HTTPS requests.
 */
public final class StandInGameServer {

    /**
     * System property naming the deal file.
     */
    public static final String DEALS_PROPERTY = "spiderserver.deals";

    private static final class Deal {
        String id;
        int suits;
        String date;    // yyyyMMdd, or null
        String deck;
        String solution;
    }

    private static final class Row {
        String gid;
        String player;
        int score, moves, time;
        boolean unres, firstPlay;
    }

    private final List<Deal> deals;
    private final Map<Integer, Integer> nextDeal = new HashMap<>();
    private final List<Row> rows = new ArrayList<>();
    private final Map<String, String> aliases = new LinkedHashMap<>();
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket proxy;

    private StandInGameServer(int port, List<Deal> deals) throws Exception {
        this.deals = deals;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        };
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", handler);
        SSLContext ssl = serverContext();
        if (ssl != null) {
            https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
        } else {
            https = null;
        }
        proxy = new ServerSocket(port, 50, loopback);
    }

    /**
     * Starts the server on the port (0 takes a free one) with the deals of the file (null: the
     * file named by spiderserver.deals, else deals.txt beside this class).
     */
    public static StandInGameServer start(int port, File dealFile) throws Exception {
        if (dealFile == null && System.getProperty(DEALS_PROPERTY) != null) {
            dealFile = new File(System.getProperty(DEALS_PROPERTY));
        }
        InputStream in = dealFile != null ? new FileInputStream(dealFile)
                : StandInGameServer.class.getResourceAsStream("deals.txt");
        if (in == null) {
            throw new IOException("no deal file: set " + DEALS_PROPERTY);
        }
        StandInGameServer server;
        try {
            server = new StandInGameServer(port, readDeals(in));
        } finally {
            in.close();
        }
        server.http.start();
        if (server.https != null) {
            server.https.start();
        }
        Thread accept = new Thread(server::acceptLoop, "StandInGameServer-proxy");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    private static List<Deal> readDeals(InputStream in) throws IOException {
        List<Deal> list = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (f.length < 5) {
                continue;
            }
            Deal deal = new Deal();
            deal.id = f[0];
            deal.suits = Integer.parseInt(f[1]);
            deal.date = f[2].equals("-") ? null : f[2].replace("-", "");
            deal.deck = f[3];
            deal.solution = f[4];
            list.add(deal);
        }
        return list;
    }

    private static SSLContext serverContext() throws Exception {
        String file = System.getProperty("javax.net.ssl.keyStore");
        if (file == null || !new File(file).isFile()) {
            return null;
        }
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", "PKCS12"));
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    //-----------------------------
    // the proxy port: plain requests go to the HTTP server, CONNECT tunnels to the HTTPS server
    //-----------------------------

    private void acceptLoop() {
        while (!proxy.isClosed()) {
            try {
                final Socket client = proxy.accept();
                Thread t = new Thread(() -> connect(client), "StandInGameServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void connect(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // the request head, up to the empty line
            int b, matched = 0;
            while (matched < 4 && (b = in.read()) != -1) {
                head.write(b);
                matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            String text = head.toString("ISO-8859-1");
            Socket server;
            if (text.startsWith("CONNECT ")) {
                if (https == null) {
                    client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n"
                            .getBytes(StandardCharsets.ISO_8859_1));
                    client.close();
                    return;
                }
                server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
            } else {
                server = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
                server.getOutputStream().write(head.toByteArray());
            }
            Thread back = new Thread(() -> relay(server, client), "StandInGameServer-relay");
            back.setDaemon(true);
            back.start();
            relay(client, server);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void relay(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    //-----------------------------
    // the three requests
    //-----------------------------

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        String type = "text/plain; charset=utf-8";
        synchronized (this) {
            if (path.endsWith("/Spider/VerifiedA.php")) {
                body = verified(query);
                type = "text/xml; charset=utf-8";
            } else if (path.endsWith("/Spider/ReportStatsA.php")) {
                body = reportStats(query, exchange.getRequestURI().getRawQuery());
            } else if (path.endsWith("/Spider/CreateAlias.php")) {
                body = createAlias(query);
            } else {
                body = null;
            }
        }
        byte[] bytes = (body != null ? body : "").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int number(Map<String, String> query, String key, int otherwise) {
        try {
            return Integer.parseInt(query.get(key));
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private String verified(Map<String, String> query) {
        int suits = number(query, "d", 1);
        int gid = number(query, "g", 0);
        String date = query.get("c");
        boolean unres = number(query, "r", 0) == 1;
        Deal deal = null;
        if (date != null) {
            for (Deal d : deals) {
                if (date.equals(d.date) && d.suits == suits) {
                    deal = d;
                }
            }
        } else if (gid != 0) {
            for (Deal d : deals) {
                if (d.id.equals(String.valueOf(gid))) {
                    deal = d;
                }
            }
        } else {
            List<Deal> ofSuits = new ArrayList<>();
            for (Deal d : deals) {
                if (d.date == null && d.suits == suits) {
                    ofSuits.add(d);
                }
            }
            if (!ofSuits.isEmpty()) {
                int next = nextDeal.getOrDefault(suits, 0);
                deal = ofSuits.get(next % ofSuits.size());
                nextDeal.put(suits, next + 1);
            }
        }
        if (deal == null) {
            return null;
        }
        int max = deal.date != null ? 25 : 10;
        int asked = number(query, "statRows", max);
        int shown = Math.min(max, asked);

        // each player's best row in each table; players without an alias are not listed
        Map<String, Row> best = new LinkedHashMap<>(), fewest = new LinkedHashMap<>(), first = new LinkedHashMap<>();
        for (Row row : rows) {
            if (!row.gid.equals(deal.id) || row.unres != unres || !aliases.containsKey(row.player)) {
                continue;
            }
            keep(best, row, BY_SCORE);
            keep(fewest, row, BY_MOVES);
            if (row.firstPlay) {
                keep(first, row, BY_SCORE);
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<deal>\n");
        xml.append("<id>").append(deal.id).append("</id>\n");
        xml.append("<deck>").append(deal.deck).append("</deck>\n");
        xml.append("<solution>").append(deal.solution).append("</solution>\n");
        xml.append("<maxNumberOfScores>").append(max).append("</maxNumberOfScores>\n");
        table(xml, "scores", best, BY_SCORE, shown);
        table(xml, "bestmoves", fewest, BY_MOVES, shown);
        table(xml, "firstplayscores", first, BY_SCORE, shown);
        return xml.append("</deal>\n").toString();
    }

    private static final Comparator<Row> BY_SCORE = new Comparator<Row>() {
        public int compare(Row a, Row b) {
            return a.score != b.score ? Integer.compare(b.score, a.score) : Integer.compare(a.moves, b.moves);
        }
    };

    private static final Comparator<Row> BY_MOVES = new Comparator<Row>() {
        public int compare(Row a, Row b) {
            return a.moves != b.moves ? Integer.compare(a.moves, b.moves) : Integer.compare(b.score, a.score);
        }
    };

    private static void keep(Map<String, Row> table, Row row, Comparator<Row> order) {
        Row old = table.get(row.player);
        if (old == null || order.compare(row, old) < 0) {
            table.put(row.player, row);
        }
    }

    private void table(StringBuilder xml, String name, Map<String, Row> table, Comparator<Row> order, int shown) {
        List<Row> list = new ArrayList<>(table.values());
        list.sort(order);
        xml.append('<').append(name).append(">\n");
        for (int i = 0; i < list.size() && i < shown; i++) {
            Row row = list.get(i);
            xml.append("<i><alias>").append(escape(aliases.get(row.player))).append("</alias><score>").append(row.score)
                    .append("</score><moves>").append(row.moves).append("</moves><time>").append(row.time)
                    .append("</time></i>\n");
        }
        xml.append("</").append(name).append(">\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String reportStats(Map<String, String> query, String rawQuery) {
        int at = rawQuery.indexOf("&signature=");
        if (at < 0 || !md5(rawQuery.substring(0, at)).equals(query.get("signature"))) {
            return "ERR S";
        }
        Row row = new Row();
        row.gid = query.get("g");
        row.player = query.get("a");
        row.score = number(query, "s", -1);
        row.moves = number(query, "m", -1);
        row.time = number(query, "t", -1);
        if (row.gid == null || row.player == null || row.score < 0 || row.moves < 0 || row.time < 0) {
            return "ERR M";
        }
        row.unres = number(query, "z", 0) == 1;
        row.firstPlay = number(query, "f", 0) == 1;
        rows.add(row);
        return "OK";
    }

    private String createAlias(Map<String, String> query) {
        String player = query.get("u");
        String alias = query.get("a");
        if (player == null || player.isEmpty()) {
            return "ERR N";
        }
        if (alias == null || alias.trim().isEmpty()) {
            return "ERR M";
        }
        alias = alias.trim();
        if (alias.length() > 30 || alias.equals(".") || !alias.matches("[A-Za-z0-9 _.\\-]+")) {
            return "ERR B";
        }
        for (Map.Entry<String, String> e : aliases.entrySet()) {
            if (e.getValue().equalsIgnoreCase(alias) && !e.getKey().equals(player)) {
                return "ERR D";
            }
        }
        aliases.put(player, alias);
        return "OK " + alias;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        StandInGameServer server = start(port, args.length > 1 ? new File(args[1]) : null);
        System.out.println("game server stand-in on 127.0.0.1:" + server.port() + " (proxy for http and https)"
                + (server.https == null ? "; no javax.net.ssl.keyStore, so no HTTPS" : ""));
        Thread.currentThread().join();
    }
}
