/*
 * Serves GET /<id>/picture with a 50 by 50 JPEG in one colour taken from the id's hashCode, and
 * 404 for anything else, where the real service serves the person's own photo.
 */
package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/**
 * Stand-in for the social sign-in server's profile pictures, which cannot be had here. It serves
 * on 127.0.0.1: GET /<id>/picture answers a small JPEG of one colour made from the id, anything
 * else 404. The app's request names the real host, so a run points the JVM's http.proxyHost and
 * http.proxyPort at this server.
 */
public final class GraphPictureServer {
    private final HttpServer server;

    public GraphPictureServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = new byte[0];
        int status = 404;
        if (exchange.getRequestMethod().equals("GET") && path.length == 3 && !path[1].isEmpty()
                && path[2].equals("picture")) {
            body = picture(path[1]);
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 50 x 50 JPEG in one colour taken from the id. */
    static byte[] picture(String id) throws IOException {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        int colour = id.hashCode() & 0xffffff;
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 50; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
