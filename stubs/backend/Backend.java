// Stand-in for the app's backend (update-all and log-event): a small HTTP server on the loopback
// address, run with `java stubs/backend/Backend.java PORT [DATA_FILE]` (port 0 picks a free one;
// the first line printed gives the address). It answers update-all from the data file, whose
// on-call days are given relative to today ("day": -1 is yesterday), and prints each log-event.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    private static final Pattern DAY = Pattern.compile("\"day\"\\s*:\\s*(-?\\d+)");

    public static void main(String[] args) throws IOException {
        String data = Files.readString(Path.of(args.length > 1 ? args[1] : "stubs/backend/data.json"));
        Matcher lastUpdatedMatcher = Pattern.compile("\"lastUpdated\"\\s*:\\s*(\\d+)").matcher(data);
        lastUpdatedMatcher.find();
        long lastUpdated = Long.parseLong(lastUpdatedMatcher.group(1));

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/json/update-all", exchange -> {
            Map<String, String> query = query(exchange);
            if (!query.containsKey("magic")) {
                answer(exchange, "{\"status\": \"error\"}");
            } else if (Long.parseLong(query.getOrDefault("from", "0")) < lastUpdated) {
                answer(exchange, withDates(data));
            } else {
                answer(exchange, "{\"status\": \"ok\", \"lastUpdated\": " + lastUpdated
                        + ", \"cities\": [], \"localities\": [], \"pharmacies\": [], \"on-calls\": []}");
            }
        });
        server.createContext("/services/log-event", exchange -> {
            System.out.println("log-event " + exchange.getRequestURI().getQuery());
            answer(exchange, "ok");
        });
        server.start();
        System.out.println("Backend listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Each on-call day, given relative to today, becomes its date in the app's format, yyyy-MM-dd.
     */
    private static String withDates(String data) {
        Matcher matcher = DAY.matcher(data);
        StringBuilder answer = new StringBuilder();
        while (matcher.find()) {
            LocalDate date = LocalDate.now().plusDays(Long.parseLong(matcher.group(1)));
            matcher.appendReplacement(answer, "\"date\": \"" + date + "\"");
        }
        return matcher.appendTail(answer).toString();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
