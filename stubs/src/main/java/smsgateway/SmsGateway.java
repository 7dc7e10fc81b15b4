package smsgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SMS gateway the program sends its visit reminders to (a paid outside service
 * that can't be had here). It delivers nothing: it keeps every message it takes in a file, one a
 * line, so the program's sending can be seen.
 * <ul>
 * <li>GET /send?phone=P&amp;text=T[&amp;id=N] takes a message (N: the visit it was queued for) and
 * answers OK;</li>
 * <li>GET /list answers the messages held, one a line: time, visit id, phone, text (tab between);</li>
 * <li>GET /remove?id=N drops the messages held for visit N and answers how many.</li>
 * </ul>
 * Start: {@code java -cp stubs.jar smsgateway.SmsGateway <port> <data file>}; it listens on
 * localhost only.
 */
public class SmsGateway {

    private final Path file;
    private final List<String[]> messages = new ArrayList<>();
    private final HttpServer server;

    public SmsGateway(int port, Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] m = line.split("\t", -1);
                for (int i = 0; i < m.length; i++) {
                    m[i] = URLDecoder.decode(m[i], StandardCharsets.UTF_8);
                }
                messages.add(m);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new SmsGateway(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("SMS gateway stand-in on http://localhost:" + args[0]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        int status = 200;
        StringBuilder answer = new StringBuilder();
        switch (ex.getRequestURI().getPath()) {
            case "/send":
                if (q.get("phone") == null || q.get("phone").isEmpty() || q.get("text") == null) {
                    status = 400;
                    answer.append("ERROR");
                } else {
                    messages.add(new String[]{LocalDateTime.now().withNano(0).toString(),
                        q.getOrDefault("id", ""), q.get("phone"), q.get("text")});
                    save();
                    answer.append("OK");
                }
                break;
            case "/list":
                for (String[] m : messages) {
                    answer.append(String.join("\t", m)).append('\n');
                }
                break;
            case "/remove":
                int before = messages.size();
                messages.removeIf(m -> m[1].equals(q.get("id")));
                save();
                answer.append(before - messages.size());
                break;
            default:
                status = 404;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void save() throws IOException {
        List<String> lines = new ArrayList<>();
        for (String[] m : messages) {
            String[] e = new String[m.length];
            for (int i = 0; i < m.length; i++) {
                e[i] = URLEncoder.encode(m[i], StandardCharsets.UTF_8);
            }
            lines.add(String.join("\t", e));
        }
        Files.write(file, lines, StandardCharsets.UTF_8);
    }
}
