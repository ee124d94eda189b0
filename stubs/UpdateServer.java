// Stand-in for the app's update backend (Config.SERVE_WELFARE_URL), which can't be had here.
// Run with the JDK alone: java stubs/UpdateServer.java PORT LATEST_VERSION APK_FILE
// POST /app/checkAppUpdate compares the form field app_version with LATEST_VERSION: equal gives
// {"code":0}, else {"code":2082,"result":"<URL of the APK>"}; GET /apk/Fulibao.apk streams APK_FILE.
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
import java.nio.file.Paths;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        String latest = args[1];
        Path apk = Paths.get(args[2]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/app/checkAppUpdate") && exchange.getRequestMethod().equals("POST")) {
                String version = formField(exchange, "app_version");
                System.out.println("check: app_version=" + version + ", latest=" + latest);
                String body = latest.equals(version) ? "{\"code\":0,\"message\":\"up to date\"}"
                        : "{\"code\":2082,\"message\":\"new version " + latest + "\",\"result\":\"http://"
                        + exchange.getRequestHeaders().getFirst("Host") + "/apk/Fulibao.apk\"}";
                send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/apk/Fulibao.apk")) {
                System.out.println("download: " + apk + " (" + Files.size(apk) + " bytes)");
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("update server on " + server.getAddress() + ", latest " + latest);
    }

    private static String formField(HttpExchange exchange, String name) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (URLDecoder.decode(kv[0], "UTF-8").equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], "UTF-8");
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
