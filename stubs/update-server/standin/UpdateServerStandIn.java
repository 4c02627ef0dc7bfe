/*
 * Stand-in for the firmware update server ("http://updates.example/firmware/"), which can't be
 * had. It serves one folder's files over HTTP on a loopback port and answers by the request's
 * path, so "/firmware/version.txt" is <folder>/firmware/version.txt. The app's requests reach it
 * through a setting, the JVM's http.proxyHost / http.proxyPort, set by point().
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateServerStandIn {
    private final HttpServer server;
    private final List<String> served = Collections.synchronizedList(new ArrayList<>());

    public UpdateServerStandIn(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(
                "/",
                exchange -> {
                    String path = exchange.getRequestURI().getPath();
                    File file = new File(folder, path);
                    if (!file.isFile()) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        byte[] body = Files.readAllBytes(file.toPath());
                        exchange.sendResponseHeaders(200, body.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(body);
                        }
                        served.add(path);
                    }
                    exchange.close();
                });
        server.start();
    }

    /** Sends the JVM's plain HTTP requests to this server. */
    public void point() {
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** The paths served so far. */
    public List<String> served() {
        return new ArrayList<>(served);
    }

    public void stop() {
        server.stop(0);
    }
}
