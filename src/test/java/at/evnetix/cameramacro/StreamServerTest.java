package at.evnetix.cameramacro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import standin.CameraStandIn;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class StreamServerTest {

    /** The whole answer to GET path on 127.0.0.1:8080, or its first limit bytes. */
    private static byte[] get(String path, int limit) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), StreamServer.PORT)) {
            s.setSoTimeout(10_000);
            s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return s.getInputStream().readNBytes(limit);
        }
    }

    private static String text(byte[] answer) {
        return new String(answer, StandardCharsets.ISO_8859_1);
    }

    private static byte[] body(byte[] answer) {
        int at = text(answer).indexOf("\r\n\r\n") + 4;
        return Arrays.copyOfRange(answer, at, answer.length);
    }

    /** Asks on another thread while the app's main thread runs. */
    private static String ask(String path) {
        CompletableFuture<byte[]> f = CompletableFuture.supplyAsync(() -> {
            try {
                return get(path, Integer.MAX_VALUE);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(path, Start.await(f::isDone));
        return text(f.join());
    }

    @Test
    public void streamToggleServesFramesAndCommands() throws Exception {
        ActivityController<MainActivity> c = Start.launch(true, true);
        MainActivity a = c.get();
        try {
            Start.input(a, new String[]{"click", "stream"});
            assertEquals("Stream: Ein", ((TextView) a.findViewById(R.id.stream)).getText().toString());
            assertEquals(View.VISIBLE, a.findViewById(R.id.streamInfo).getVisibility());
            assertTrue(a.getSharedPreferences("settings", 0).getBoolean("stream", false));
            assertTrue(Start.await(() -> CameraStandIn.repeating != null));

            String snap = ask("/snapshot.jpg");
            assertTrue(snap, snap.startsWith("HTTP/1.0 200 OK"));
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(
                    body(snap.getBytes(StandardCharsets.ISO_8859_1))));
            assertEquals(240, img.getWidth()); // 320×240 turned by the sensor's 90°
            assertEquals(320, img.getHeight());

            CameraStandIn.captures.clear();
            ask("/focus"); // without coordinates: only a new AF run
            assertTrue(Start.await(() -> CameraStandIn.captures.stream().anyMatch(r -> Objects.equals(
                    CameraMetadata.CONTROL_AF_TRIGGER_START, r.get(CaptureRequest.CONTROL_AF_TRIGGER)))));
            assertTrue(CameraStandIn.repeating.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getMeteringWeight() == 0);
            ask("/focusreset");
            assertTrue(Start.await(() -> "Fokus: ganzes Bild".equals(ShadowToast.getTextOfLatestToast())));
            ask("/shoot");
            assertTrue(Start.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                    .startsWith("Gespeichert: Pictures/Makro/MAKRO_")));

            Start.input(a, new String[]{"click", "stream"});
            assertEquals("Stream: Aus", ((TextView) a.findViewById(R.id.stream)).getText().toString());
            assertEquals(View.GONE, a.findViewById(R.id.streamInfo).getVisibility());
        } finally {
            c.pause();
        }
    }

    @Test
    public void streamSettingSurvivesRestartPortTakenIsReported() throws Exception {
        ActivityController<MainActivity> c = Start.launch(true, true);
        Start.input(c.get(), new String[]{"click", "stream"});
        c.pause().stop().destroy();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            assertEquals("Stream: Ein", ((TextView) c.get().findViewById(R.id.stream)).getText().toString());
            assertTrue(text(get("/", Integer.MAX_VALUE)).contains("src=\"/stream.mjpg\""));
        } finally {
            c.pause();
        }
        try (ServerSocket taken = new ServerSocket(StreamServer.PORT, 1, InetAddress.getLoopbackAddress())) {
            c.resume();
            Start.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Stream-Server startet nicht: "));
            assertEquals("Stream: Aus", ((TextView) c.get().findViewById(R.id.stream)).getText().toString());
        } finally {
            c.pause();
        }
    }

    @Test
    public void endpointsAnswerAndCallTheirCommands() throws Exception {
        List<String> called = new ArrayList<>();
        StreamServer srv = new StreamServer(new StreamServer.Commands() {
            @Override public void focus(float nx, float ny) { called.add("focus " + nx + " " + ny); }
            @Override public void focusReset() { called.add("focusReset"); }
            @Override public void shoot() { called.add("shoot"); }
        });
        srv.start();
        try {
            assertTrue(text(get("/nix", Integer.MAX_VALUE)).startsWith("HTTP/1.0 404"));
            String none = text(get("/snapshot.jpg", Integer.MAX_VALUE));
            assertTrue(none.startsWith("HTTP/1.0 503") && none.endsWith("kein Bild"));
            get("/focus", Integer.MAX_VALUE);
            get("/focus?x=0.25&y=0.5", Integer.MAX_VALUE);
            get("/focus?x=2&y=a", Integer.MAX_VALUE);
            get("/focusreset", Integer.MAX_VALUE);
            assertTrue(text(get("/shoot", Integer.MAX_VALUE)).endsWith("\r\n\r\nok"));
            assertEquals(List.of("focus -1.0 -1.0", "focus 0.25 0.5", "focus -1.0 -1.0",
                    "focusReset", "shoot"), called);

            srv.publish(new byte[]{1, 2, 3});
            String mjpg = "HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=makroframe\r\n"
                    + "Cache-Control: no-cache\r\nPragma: no-cache\r\nConnection: close\r\n\r\n"
                    + "--makroframe\r\nContent-Type: image/jpeg\r\nContent-Length: 3\r\n\r\n\u0001\u0002\u0003\r\n";
            assertEquals(mjpg, text(get("/stream.mjpg", mjpg.length())));
        } finally {
            srv.stop();
        }
    }

    @Test
    public void toJpegTurnsTheImage() throws Exception {
        // 64×32, the top left quarter bright: it must land in the turned quarter
        int w = 64, h = 32;
        byte[] yuv = new byte[w * h * 3 / 2];
        Arrays.fill(yuv, w * h, yuv.length, (byte) 128);
        for (int y = 0; y < h / 2; y++) Arrays.fill(yuv, y * w, y * w + w / 2, (byte) 250);
        CameraStandIn.Frame frame = new CameraStandIn.Frame(ImageFormat.YUV_420_888, w, h, yuv);
        int[][] brightCorner = {{0, 0}, {1, 0}, {1, 1}, {0, 1}}; // 0°, 90°, 180°, 270° clockwise
        for (int r = 0; r < 4; r++) {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(StreamServer.toJpeg(frame, r * 90, 90)));
            int ow = r % 2 == 0 ? w : h, oh = r % 2 == 0 ? h : w;
            assertArrayEquals(new int[]{ow, oh}, new int[]{img.getWidth(), img.getHeight()});
            for (int cx = 0; cx < 2; cx++) for (int cy = 0; cy < 2; cy++) {
                int luma = img.getRGB(cx * ow / 2 + ow / 4, cy * oh / 2 + oh / 4) & 255;
                boolean bright = cx == brightCorner[r][0] && cy == brightCorner[r][1];
                assertEquals(r * 90 + "° " + cx + "," + cy, bright, luma > 128);
            }
        }
    }
}
