/*
 * Stand-in for the TianDiTu (天地图) tile service, which cannot be reached here: a small
 * HTTP server on 127.0.0.1 answering the WMTS GetTile requests of TianDiTuTileSource with
 * a PNG tile that it draws for the requested layer, zoom, column and row.
 * Point the library at it with the manifest meta-data com.garsarel.tianditu.URL = getUrl().
 */
package org.oscim.tianditu;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TianDiTuTileServer {

    public static final int TILE_SIZE = 256;

    private final HttpServer mServer;

    public TianDiTuTileServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            byte[] body;
            int status = 200;
            try {
                body = drawTile(query.get("LAYER"), Integer.parseInt(query.get("TILEMATRIX")),
                        Integer.parseInt(query.get("TILECOL")), Integer.parseInt(query.get("TILEROW")));
            } catch (RuntimeException e) {
                status = 400;
                body = String.valueOf(e).getBytes();
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    /** A tile filled with a colour of the layer's, with a diagonal band whose place follows zoom, column and row. */
    static byte[] drawTile(String layer, int zoom, int col, int row) throws IOException {
        int color = 0xFF000000 | (layer.hashCode() & 0xFFFFFF);
        int band = (zoom * 31 + col * 17 + row * 13) % TILE_SIZE;
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < TILE_SIZE; y++)
            for (int x = 0; x < TILE_SIZE; x++)
                image.setRGB(x, y, Math.abs((x + y) % TILE_SIZE - band) < 8 ? 0xFFFFFFFF : color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }
}
