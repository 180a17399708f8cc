/*
 * Stand-in for the TianDiTu (天地图) tile service, which cannot be reached here: a small
 * HTTP/1.1 server on 127.0.0.1 answering the WMTS GetTile requests of TianDiTuTileSource,
 * on kept-alive connections, with a PNG tile that it draws for the requested layer, zoom,
 * column and row. Point the library at it with the manifest meta-data
 * com.garsarel.tianditu.URL = getUrl().
 */
package org.oscim.tianditu;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TianDiTuTileServer {

    public static final int TILE_SIZE = 256;

    private final ServerSocket mServerSocket;
    private final Thread mAcceptor;

    public TianDiTuTileServer() throws IOException {
        mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        mServerSocket.setSoTimeout(100);
        mAcceptor = daemon(() -> {
            while (!mServerSocket.isClosed()) {
                try {
                    Socket client = mServerSocket.accept();
                    daemon(() -> serve(client));
                } catch (IOException timeoutOrStopped) {
                }
            }
        });
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Answers the requests of one connection until the client closes it; a bad request closes it. */
    private static void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            String requestLine;
            while ((requestLine = in.readLine()) != null) {
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                }
                Map<String, String> query = new HashMap<>();
                for (String pair : requestLine.split(" ")[1].replaceFirst("^[^?]*\\?", "").split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                byte[] tile = drawTile(query.get("LAYER"), Integer.parseInt(query.get("TILEMATRIX")),
                        Integer.parseInt(query.get("TILECOL")), Integer.parseInt(query.get("TILEROW")));
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + tile.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(tile);
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
        }
    }

    /** A tile in a colour of the layer's, with a white diagonal band whose place follows zoom, column and row. */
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
        return "http://127.0.0.1:" + mServerSocket.getLocalPort();
    }

    /** Stops listening; it returns once the port is closed (accept waits at most 100 ms). */
    public void stop() throws IOException, InterruptedException {
        mServerSocket.close();
        mAcceptor.join();
    }
}
