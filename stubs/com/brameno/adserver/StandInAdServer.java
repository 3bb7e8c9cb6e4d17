package com.brameno.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the BrameNo ad server, which the ad SDK (com.brameno.ad.sdk) talks to: it answers
 * the master configuration (/master.json), the app configuration (/app.json, for the placement in
 * its query), the ad request (/vast.xml) and the tracking requests (/track/NAME), on 127.0.0.1
 * only. The ad request gets an empty VAST, i.e. no ad, unless serve() (or the command line)
 * selects an InLine or a Wrapper-to-InLine response. Every request is counted by path. There is no
 * VPAID template page (/vpaid.html answers 404), so on a device an ad never plays.
 * <p>
 * Run: java -cp target/classes com.brameno.adserver.StandInAdServer [port] [empty|inline|wrapper]
 */
public final class StandInAdServer {

    public enum Vast { EMPTY, INLINE, WRAPPER }

    private final HttpServer httpServer;
    private final String baseUrl;
    private final ConcurrentHashMap<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private volatile Vast vast = Vast.EMPTY;
    private volatile boolean logRequests = false;

    private StandInAdServer(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + httpServer.getAddress().getPort();
        httpServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    /**
     * Starts the server; port 0 takes a free port.
     */
    public static StandInAdServer start(int port) throws IOException {
        StandInAdServer server = new StandInAdServer(port);
        server.httpServer.start();
        return server;
    }

    public void stop() {
        httpServer.stop(0);
    }

    /**
     * The URL to set as the SDK's master configuration URL (system property brameno.masterConfigUrl).
     */
    public String masterConfigUrl() {
        return baseUrl + "/master.json";
    }

    public String url(String path) {
        return baseUrl + path;
    }

    /**
     * Selects the answer to the ad request.
     */
    public void serve(Vast vast) {
        this.vast = vast;
    }

    /**
     * Number of requests for the path so far, e.g. hits("/track/impression").
     */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        hits.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
        if (logRequests) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + hits(path) + ")");
        }
        if (path.equals("/master.json")) {
            send(exchange, 200, "application/json", "{\"configFormatVersion\":\"1.0\","
                    + "\"appConfigUrl\":\"" + baseUrl + "/app.json?placement=[placement]\"}");
        } else if (path.equals("/app.json")) {
            String placement = query != null && query.startsWith("placement=") ? query.substring("placement=".length()) : "";
            send(exchange, 200, "application/json", appConfig(placement));
        } else if (path.equals("/vast.xml")) {
            send(exchange, 200, "application/xml", vast == Vast.INLINE ? inLine() : vast == Vast.WRAPPER ? wrapper() : "<VAST version=\"2.0\"/>");
        } else if (path.equals("/vast-inline.xml")) {
            send(exchange, 200, "application/xml", inLine());
        } else if (path.startsWith("/track/")) {
            send(exchange, 200, "text/plain", "");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /**
     * One video ad server for the placement, shown full screen. The timeouts are long enough for a
     * test to drive the VPAID bridge by hand.
     */
    private String appConfig(String placement) {
        return "{\"configFormatVersion\":\"1.0\","
                + "\"adMediationTypes\":{\"video\":{\"placement\":[\"" + placement.replace("\"", "") + "\"],"
                + "\"animationDisplay\":\"appear\",\"defaults\":{\"fullscreen\":\"true\"}}},"
                + "\"adMediation\":{\"video\":[{\"name\":\"standin\",\"url\":\"" + baseUrl + "/vast.xml?cb=[cacheBuster]\"}]},"
                + "\"vastTrackingHeaders\":{},"
                + "\"vpaidTemplateUrl\":\"" + baseUrl + "/vpaid.html\","
                + "\"vastVpaidJs\":\"" + baseUrl + "/vpaid.js\","
                + "\"wrapperLevels\":\"2\","
                + "\"adRequestTimeoutSeconds\":\"4\","
                + "\"vpaidTimeoutSeconds\":\"60\","
                + "\"adLoadedTimeoutSeconds\":\"60\"}";
    }

    private String tracking(String event, String name) {
        return "<Tracking event=\"" + event + "\"><![CDATA[" + baseUrl + "/track/" + name + "]]></Tracking>";
    }

    private String inLine() {
        return "<VAST version=\"2.0\"><Ad id=\"standin\"><InLine>"
                + "<AdSystem>StandInAdServer</AdSystem><AdTitle>Stand-in ad</AdTitle>"
                + "<Impression><![CDATA[" + baseUrl + "/track/impression]]></Impression>"
                + "<Error><![CDATA[" + baseUrl + "/track/error?code=[ERRORCODE]]]></Error>"
                + "<Creatives><Creative><Linear><Duration>00:00:15</Duration><TrackingEvents>"
                + tracking("creativeView", "creativeView") + tracking("start", "start")
                + tracking("firstQuartile", "firstQuartile") + tracking("midpoint", "midpoint")
                + tracking("thirdQuartile", "thirdQuartile") + tracking("complete", "complete")
                + "</TrackingEvents></Linear></Creative></Creatives>"
                + "</InLine></Ad></VAST>";
    }

    private String wrapper() {
        return "<VAST version=\"2.0\"><Ad id=\"standin-wrapper\"><Wrapper>"
                + "<AdSystem>StandInAdServer</AdSystem>"
                + "<VASTAdTagURI><![CDATA[" + baseUrl + "/vast-inline.xml]]></VASTAdTagURI>"
                + "<Impression><![CDATA[" + baseUrl + "/track/wrapper-impression]]></Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents>"
                + tracking("firstQuartile", "wrapper-firstQuartile")
                + "</TrackingEvents></Linear></Creative></Creatives>"
                + "</Wrapper></Ad></VAST>";
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInAdServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        server.serve(args.length > 1 ? Vast.valueOf(args[1].toUpperCase(Locale.ROOT)) : Vast.EMPTY);
        server.logRequests = true;
        System.out.println("Stand-in ad server, serving " + server.vast + " ads; master configuration: " + server.masterConfigUrl());
    }
}
