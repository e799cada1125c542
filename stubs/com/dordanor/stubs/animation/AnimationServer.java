// Stands in for the face animation service (api.d-id.com in LivePortraitActivity), which can't be
// had here. A plain HTTP server on this machine (loopback only) with the calls the app and the
// backend stand-in make; its base URL is the app's setting animation_service_url (system property
// dordanor.animation.url):
//   POST /animations {"source_url"}  keeps a new animation of the face image at source_url and
//                                    answers 201 {"id", "status": "created"}
//   GET  /animations/<id>            {"id", "status"}: "started" while the video is made, then
//                                    "done" with "result_url", or "error" if the image can't be
//                                    fetched or read
//   GET  /results/<id>.mp4           the video
// The video (the stand-in's animation) is a 2 s H.264 mp4 made with jcodec from the face image:
// the face, squared, gently sways and breathes in and out. The videos are kept in a folder.
// Start: java -cp <classes>:<android-all jar>:<jcodec jar> com.dordanor.stubs.animation.AnimationServer [port] [dir]
// or AnimationServer.start(port, dir) in-process.
package com.dordanor.stubs.animation;

import static com.dordanor.stubs.backend.BackendServer.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class AnimationServer implements HttpHandler {
    private static final int SIZE = 256;
    private static final int FPS = 15;
    private static final int FRAMES = 2 * FPS;

    private final HttpServer mServer;
    private final File mDir;
    /** Each requested animation: its id to its status ("started", "done" or "error"). */
    private final Map<String, String> mStatus = new ConcurrentHashMap<>();
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "animation-stub-worker");
        thread.setDaemon(true);
        return thread;
    });

    private AnimationServer(int port, File dir) throws IOException {
        mDir = dir;
        dir.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "animation-stub");
            thread.setDaemon(true);
            return thread;
        }));
        mServer.start();
    }

    public static AnimationServer start(int port, File dir) throws IOException {
        return new AnimationServer(port, dir);
    }

    public void stop() {
        mServer.stop(0);
        mWorker.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8490;
        File dir = new File(args.length > 1 ? args[1] : "target/animations");
        AnimationServer server = start(port, dir);
        System.out.println("animation service: http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
            + server.getPort() + "/ , videos in " + dir.getAbsolutePath());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("POST") && path.equals("/animations")) {
                JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String id = UUID.randomUUID().toString();
                String source = req.getString("source_url");
                mStatus.put(id, "started");
                mWorker.execute(() -> mStatus.put(id, makeVideo(source, new File(mDir, id + ".mp4")) ? "done" : "error"));
                System.out.println("animation service: " + id + " from " + source);
                sendJson(ex, 201, new JSONObject().put("id", id).put("status", "created"));
            } else if (method.equals("GET") && path.startsWith("/animations/") && mStatus.containsKey(path.substring(12))) {
                String id = path.substring(12);
                JSONObject answer = new JSONObject().put("id", id).put("status", mStatus.get(id));
                if (mStatus.get(id).equals("done")) {
                    answer.put("result_url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/results/" + id + ".mp4");
                }
                sendJson(ex, 200, answer);
            } else if (method.equals("GET") && path.matches("/results/[-0-9a-f]+\\.mp4") && new File(mDir, path.substring(9)).isFile()) {
                send(ex, 200, "video/mp4", Files.readAllBytes(new File(mDir, path.substring(9)).toPath()));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            send(ex, 500, "text/plain", exc.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Writes the animation of the face at the source URL; false if the image can't be had. */
    private static boolean makeVideo(String source, File video) {
        try {
            BufferedImage face;
            try (InputStream in = new URL(source).openStream()) {
                face = ImageIO.read(in);
            }
            if (face == null) {
                return false;
            }
            // the face, cropped square from its middle
            int side = Math.min(face.getWidth(), face.getHeight());
            BufferedImage square = face.getSubimage((face.getWidth() - side) / 2, (face.getHeight() - side) / 2, side, side);

            File part = new File(video.getPath() + ".part");
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(part, FPS);
            BufferedImage frame = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
            Picture picture = Picture.create(SIZE, SIZE, ColorSpace.RGB);
            for (int i = 0; i < FRAMES; i++) {
                double phase = 2 * Math.PI * i / FRAMES;
                double scale = 1.08 + 0.06 * Math.sin(phase);
                Graphics2D g = frame.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.translate(SIZE / 2.0, SIZE / 2.0);
                g.rotate(Math.toRadians(3 * Math.sin(phase)));
                g.scale(scale * SIZE / side, scale * SIZE / side);
                g.drawImage(square, -side / 2, -side / 2, null);
                g.dispose();
                toPicture(frame, picture);
                encoder.encodeNativeFrame(picture);
            }
            encoder.finish();
            Files.move(part.toPath(), video.toPath());
            return true;
        } catch (Exception exc) {
            System.out.println("animation service: no video from " + source + ": " + exc);
            return false;
        }
    }

    /** Copies the frame into the RGB picture (jcodec keeps samples as value - 128). */
    private static void toPicture(BufferedImage frame, Picture picture) {
        byte[] data = picture.getPlaneData(0);
        int off = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int rgb = frame.getRGB(x, y);
                data[off++] = (byte) (((rgb >> 16) & 0xff) - 128);
                data[off++] = (byte) (((rgb >> 8) & 0xff) - 128);
                data[off++] = (byte) ((rgb & 0xff) - 128);
            }
        }
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject answer) throws IOException {
        send(ex, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
