// Stand-in for the ad server that answers the ad markers of pages (app property Ad-Server): an HTTP
// server on 127.0.0.1 that answers GET ?v=1&ad=<id>[&id=<client>] with a small HTML snippet for that
// ad id, which the browser shows at the marker. It runs on the desktop, not in the phone:
//   java -cp target/classes AdServer [port]      (default port 8090; Ad-Server: http://127.0.0.1:8090/)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class AdServer implements HttpHandler {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new AdServer());
        server.start();
        System.out.println("Ad server at http://127.0.0.1:" + port + "/");
    }

    public void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        String ad = param(query, "ad");
        int status = 200;
        String body;
        if (!"1".equals(param(query, "v")) || ad == null || ad.length() == 0) {
            status = 404;
            body = "";
        } else {
            body = "<p><b>Ad " + escape(ad) + "</b>: an advertisement from the ad server.</p>";
        }
        byte[] data = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        String[] parts = query.split("&");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith(name + "=")) {
                return parts[i].substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                b.append("&lt;");
            } else if (c == '&') {
                b.append("&amp;");
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
