package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Date;

/**
 * Stand-in for the producer's update and licence server, which can't be had here. It answers the
 * addresses the program's VersionChecker builds, {@code /update/<serial hash>/<name>?info=<Base64>}:
 * the update list and the files by name from a folder; the confirmation ("potwierdzenie") is appended
 * to {@code potwierdzenia.log} in that folder; the licence request ("data") is always refused.
 *
 * Start: {@code java -cp stubs.jar updateserver.UpdateServer <port> <folder>}
 */
public class UpdateServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update/", ex -> {
            String[] parts = ex.getRequestURI().getPath().split("/", 4);
            String name = parts.length > 3 ? parts[3] : "";
            int code = 200;
            byte[] body = new byte[0];
            File file = new File(folder, name);
            if (name.equals("data")) {
                body = "Locked\n".getBytes(StandardCharsets.UTF_8);
            } else if (name.equals("potwierdzenie")) {
                String info = String.valueOf(ex.getRequestURI().getQuery()).replaceFirst("^info=", "");
                String line = new Date() + " " + parts[2] + " "
                        + new String(Base64.getDecoder().decode(info), StandardCharsets.UTF_8).replace('\n', ';') + "\n";
                Files.write(new File(folder, "potwierdzenia.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                body = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
            }
            System.out.println(code + " " + ex.getRequestURI().getPath());
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }
}
