/*
 * Serves camera JPEG frames over HTTP on a fixed port, with one thread accepting connections and
 * one thread per connection answering a single request. The camera side calls publish, which
 * stores the newest frame and its counter under frameLock and wakes every waiting stream or
 * snapshot thread. hasViewers tells the camera side whether anyone is waiting for frames. A null
 * server field signals shutdown: stop clears it, closes all sockets and wakes the waiters so every
 * loop ends. toJpeg turns camera YUV images into rotated JPEGs for publish, and localAddresses
 * lists the IPv4 addresses to show to viewers.
 */
package at.evnetix.cameramacro;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stream server: JPEG frames as MJPEG (motion JPEG over plain HTTP) on
 * every interface of the device. Commands share the port: GET /focus?x&y,
 * /shoot, /focusreset, /snapshot.jpg (one single frame).
 */
final class StreamServer {

    /** Port the viewers open: http://&lt;phone-wifi-ip&gt;:8080 */
    static final int PORT = 8080;
    /**
     * Written once in the stream's Content-Type header and again, prefixed with "--", before every
     * frame part, so both places must use this same value.
     */
    private static final String BOUNDARY = "makroframe";

    /** Actions the viewer page can trigger. */
    interface Commands {
        /**
         * Coordinates arrive as param returns them: 0..1 across the image, or -1 for each missing
         * or invalid value; the page's focus button sends /focus with no query, so both are -1.
         */
        void focus(float nx, float ny);

        void focusReset();

        void shoot();
    }

    private final Commands commands;
    /**
     * Guards frame and frameNo and is the monitor that stream and nextFrame wait on.
     */
    private final Object frameLock = new Object();
    /**
     * Counts open MJPEG streams plus snapshot requests still waiting for a frame.
     */
    private final AtomicInteger viewers = new AtomicInteger();
    /**
     * Open client sockets, kept so stop can close them and break blocked reads and writes.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * Newest published JPEG, null until the first publish; only read or replaced while holding
     * frameLock.
     */
    private byte[] frame;
    /**
     * Counts publishes from 0 upward, so waiters can tell a new frame from one they already sent.
     */
    private long frameNo;
    /**
     * Volatile because client threads check it outside frameLock; null means stopped or not yet
     * started.
     */
    private volatile ServerSocket server;

    StreamServer(Commands commands) {
        this.commands = commands;
    }

    /**
     * Binds the wildcard address, so every interface is served; reuse-address lets a quick restart
     * rebind the port while old connections linger. Throws if the port is taken.
     */
    void start() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(PORT));
        server = ss;
        Thread t = new Thread(() -> acceptLoop(ss), "stream-accept");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Clearing server first makes the loops see shutdown; closing the server socket makes accept
     * throw, closing clients breaks blocked I/O, and notifyAll wakes frame waiters so they recheck
     * server.
     */
    void stop() {
        ServerSocket ss = server;
        server = null;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
    }

    /** True while at least one viewer is watching -> frames have to be encoded. */
    boolean hasViewers() {
        return viewers.get() > 0;
    }

    /** New frame (JPEG) from the camera session; it is sent to everyone here. */
    void publish(byte[] jpeg) {
        // The array goes to the writer threads as it is, without a copy, so the caller should not
        // change it after this call.
        synchronized (frameLock) {
            frame = jpeg;
            frameNo++;
            frameLock.notifyAll();
        }
    }

    private void acceptLoop(ServerSocket ss) {
        // Ends once accept throws, which closing the socket in stop causes.
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                // Registered before the thread starts so stop can close it; handle removes it in
                // its finally block.
                sockets.add(s);
                Thread t = new Thread(() -> handle(s), "stream-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // Server socket closed: stop().
            }
        }
    }

    private void handle(Socket s) {
        // Try-with-resources closes the socket after any route, so each connection serves exactly
        // one request, matching the Connection: close headers.
        try (s) {
            s.setTcpNoDelay(true);
            s.setSoTimeout(10_000); // Request line and headers must come quickly.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // readLine returns null when the client closes before sending anything.
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String header;
            // Reads up to the blank line that ends the headers; a client that stalls longer than
            // the timeout gets a SocketTimeoutException, caught below as IOException.
            while ((header = in.readLine()) != null && !header.isEmpty()) {
                // Skip all headers.
            }
            // For "GET /focus?x=0.5&y=0.25 HTTP/1.1" the path is "/focus" and the query
            // "x=0.5&y=0.25"; a request line with no second token falls back to the page.
            String[] parts = requestLine.split(" ");
            String rawPath = parts.length > 1 ? parts[1] : "/";
            String query = "";
            int q = rawPath.indexOf('?');
            if (q >= 0) {
                query = rawPath.substring(q + 1);
            }
            String path = q >= 0 ? rawPath.substring(0, q) : rawPath;

            s.setSoTimeout(0); // Streaming: wait for new frames as long as it takes.
            OutputStream out = s.getOutputStream();
            switch (path) {
                case "/", "/index.html" -> send(out, "200 OK", "text/html; charset=utf-8",
                        PAGE.getBytes(StandardCharsets.UTF_8));
                // Blocks in stream until the viewer disconnects or stop runs.
                case "/stream", "/stream.mjpg", "/video" -> stream(out);
                case "/snapshot.jpg" -> {
                    // With -1 any published frame counts as newer, so this waits for the frame
                    // after the current one; null means nothing arrived within 3 s.
                    byte[] jpeg = nextFrame(-1L);
                    if (jpeg == null) {
                        send(out, "503 Service Unavailable", "text/plain",
                                "kein Bild".getBytes());
                    } else {
                        send(out, "200 OK", "image/jpeg", jpeg);
                    }
                }
                case "/shoot" -> {
                    commands.shoot();
                    send(out, "200 OK", "text/plain", "ok".getBytes());
                }
                case "/focus" -> {
                    commands.focus(param(query, "x"), param(query, "y"));
                    send(out, "200 OK", "text/plain", "ok".getBytes());
                }
                case "/focusreset" -> {
                    commands.focusReset();
                    send(out, "200 OK", "text/plain", "ok".getBytes());
                }
                default -> send(out, "404 Not Found", "text/plain",
                        "nicht gefunden".getBytes());
            }
        } catch (IOException ignored) {
            // Viewer left before the end; nothing to do about it.
        } finally {
            // Runs on every exit, so stop never closes a socket that was already finished.
            sockets.remove(s);
        }
    }

    /** Query value x or y in [0..1], or -1 if missing or invalid. */
    private static float param(String query, String name) {
        // The first pair whose key matches wins; pairs without a key or without '=' are skipped.
        // "x=0.5" gives 0.5, while "x=1.5", "x=abc" or "x=NaN" give -1.
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) {
                try {
                    float v = Float.parseFloat(kv.substring(eq + 1));
                    return v >= 0f && v <= 1f ? v : -1f;
                } catch (NumberFormatException ignored) {
                    return -1f;
                }
            }
        }
        return -1f;
    }

    private static void send(OutputStream out, String status, String type, byte[] body)
            throws IOException {
        // HTTP/1.0 with Content-Length and Connection: close, so the client reads exactly the body
        // and then sees the socket close.
        String head = "HTTP/1.0 " + status + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-cache\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** MJPEG stream: viewer counter on/off, sends frame after frame, until disconnect. */
    private void stream(OutputStream out) throws IOException {
        // multipart/x-mixed-replace makes the browser replace the image with each part that
        // follows.
        String head = "HTTP/1.0 200 OK\r\n"
                + "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n"
                + "Cache-Control: no-cache\r\n"
                + "Pragma: no-cache\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();

        // Counted only after the header is written; the finally block undoes it even when a write
        // fails because the viewer left.
        viewers.incrementAndGet();
        // -1 never equals frameNo, which starts at 0, so a frame already published is sent at
        // once.
        long sent = -1;
        try {
            while (server != null) {
                byte[] jpeg;
                long no;
                synchronized (frameLock) {
                    // Wait up to 5 s for a new frame.
                    long deadline = System.currentTimeMillis() + 5_000;
                    while (frameNo == sent && server != null) {
                        long wait = deadline - System.currentTimeMillis();
                        if (wait <= 0) {
                            break;
                        }
                        try {
                            frameLock.wait(wait);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // jpeg and its number are taken together under the lock, so a publish during
                    // the write below cannot pair other bytes with this number.
                    if (frameNo == sent || (jpeg = frame) == null) {
                        continue; // No new frame yet: wait again.
                    }
                    no = frameNo;
                }
                // Each part is the boundary line, its own headers, a blank line, the JPEG and a
                // CRLF; a 48213-byte frame gets "Content-Length: 48213".
                String part =
                        "--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: "
                                + jpeg.length + "\r\n\r\n";
                out.write(part.getBytes(StandardCharsets.ISO_8859_1));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // Frames published while this write ran are skipped: the next pass sends only the
                // newest, so a slow viewer drops frames instead of queueing them.
                sent = no;
            }
        } finally {
            viewers.decrementAndGet();
        }
    }

    /**
     * Once a frame newer than lastFrameNo is there, waits for the one after it;
     * within 3 s at most, then returns the current frame, maybe null.
     */
    private byte[] nextFrame(long lastFrameNo) {
        // Counted as a viewer so hasViewers reports true while a snapshot waits, the same signal
        // an open stream gives.
        viewers.incrementAndGet();
        try {
            synchronized (frameLock) {
                // One deadline covers both waits, so the whole call takes at most about 3 s.
                long deadline = System.currentTimeMillis() + 3_000;
                while (true) {
                    long no = frameNo;
                    // Example: lastFrameNo -1 and frameNo 7 give target 8; it returns frame 8 or
                    // later once published, or frame 7 when the deadline passes or stop runs.
                    if (no > lastFrameNo && frame != null) {
                        long target = no + 1;
                        while (frameNo < target) {
                            long wait = deadline - System.currentTimeMillis();
                            if (wait <= 0 || server == null) {
                                break;
                            }
                            try {
                                frameLock.wait(wait);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                        return frame;
                    }
                    long wait = deadline - System.currentTimeMillis();
                    if (wait <= 0 || server == null) {
                        return frame; // Timeout: return what we have, maybe null.
                    }
                    try {
                        frameLock.wait(wait);
                    } catch (InterruptedException e) {
                        return frame;
                    }
                }
            }
        } finally {
            viewers.decrementAndGet();
        }
    }

    /** IPv4 addresses of this device that viewers can reach (no mobile data). */
    static List<String> localAddresses() {
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                String name = ni.getName();
                // Interfaces whose names match these patterns are left out, as are down and
                // loopback ones.
                if (name.contains("rmnet") || name.startsWith("ccmni") || name.startsWith("dummy")) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        out.add(a.getHostAddress());
                    }
                }
            }
        } catch (Exception ignored) {
            // Return whatever was found so far.
        }
        return out;
    }

    /**
     * YUV_420_888 image -> NV21 rotated by the given degrees -> JPEG.
     * Row and pixel strides of the camera planes are honored.
     */
    static byte[] toJpeg(Image image, int rotation, int quality) {
        // Clearing the lowest bit rounds down to even, e.g. 1081 becomes 1080, so every 2x2 chroma
        // block is complete.
        int w = image.getWidth() & ~1;
        int h = image.getHeight() & ~1; // NV21 has 2x2 pixel blocks for the chroma.
        Image.Plane[] planes = image.getPlanes();
        // Whole plane buffers are copied; padding is skipped by indexing with the row and pixel
        // strides.
        byte[] y = bytes(planes[0].getBuffer());
        byte[] u = bytes(planes[1].getBuffer());
        byte[] v = bytes(planes[2].getBuffer());
        int yRow = planes[0].getRowStride();
        int yPix = planes[0].getPixelStride();
        int uvRow = planes[1].getRowStride();
        int uvPix = planes[1].getPixelStride();

        // Any rotation other than 90, 180 or 270 falls to the default branches and leaves the
        // image unrotated.
        boolean rot90 = rotation == 90 || rotation == 270;
        int ow = rot90 ? h : w;
        int oh = rot90 ? w : h;
        // Y needs ow*oh bytes and the interleaved VU pairs ow*oh/2 more: 640x480 gives 307200 +
        // 153600 = 460800.
        byte[] nv21 = new byte[ow * oh * 3 / 2];
        int o = 0;

        // Y plane: for every display pixel, read the matching source pixel.
        for (int j = 0; j < oh; j++) {
            for (int i = 0; i < ow; i++) {
                int ix, jx;
                switch (rotation) {
                    case 90 -> {
                        // Clockwise turn: output row j reads source column j from bottom to top.
                        // With w=4, h=2, output (0,0) reads source column 0, row 1.
                        ix = j;
                        jx = h - 1 - i;
                    }
                    case 180 -> {
                        ix = w - 1 - i;
                        jx = h - 1 - j;
                    }
                    case 270 -> {
                        ix = w - 1 - j;
                        jx = i;
                    }
                    default -> {
                        ix = i;
                        jx = j;
                    }
                }
                // Row stride covers padded rows and pixel stride covers planes whose samples are
                // not adjacent.
                nv21[o++] = y[jx * yRow + ix * yPix];
            }
        }
        // VU pairs at half resolution: same rotation with halved dimensions.
        int hw = w / 2;
        int hh = h / 2;
        int ow2 = ow / 2;
        int oh2 = oh / 2;
        for (int j = 0; j < oh2; j++) {
            for (int i = 0; i < ow2; i++) {
                int ix, jx;
                switch (rotation) {
                    case 90 -> {
                        ix = j;
                        jx = hh - 1 - i;
                    }
                    case 180 -> {
                        ix = hw - 1 - i;
                        jx = hh - 1 - j;
                    }
                    case 270 -> {
                        ix = hw - 1 - j;
                        jx = i;
                    }
                    default -> {
                        ix = i;
                        jx = j;
                    }
                }
                // YUV_420_888 gives the U and V planes the same row and pixel strides, so plane
                // 1's strides also index v.
                int idx = jx * uvRow + ix * uvPix;
                nv21[o++] = v[idx]; // NV21 wants VU, not UV.
                nv21[o++] = u[idx];
            }
        }

        // The capacity is only a starting size; the stream grows if the JPEG is larger.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream(w * h / 4);
        // Null strides tell YuvImage the NV21 data is tightly packed, as the loops above wrote it;
        // quality is the JPEG level from 0 to 100.
        new YuvImage(nv21, ImageFormat.NV21, ow, oh, null)
                .compressToJpeg(new Rect(0, 0, ow, oh), quality, jpeg);
        return jpeg.toByteArray();
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // Rewinding reads the buffer from position 0 even if it was read before; remaining is then
        // the full limit.
        buffer.rewind();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    /** The viewer page: image stream, tap-to-focus, buttons. */
    private static final String PAGE = """
            <!DOCTYPE html><html lang="de"><head><meta charset="utf-8">\
            <meta name="viewport" content="width=device-width,initial-scale=1">\
            <title>Makro-Kamera</title>\
            <style>body{margin:0;background:#111;color:#eee;font-family:sans-serif;text-align:center}\
            img{max-width:100%;max-height:85vh;display:block;margin:8px auto;background:#000}\
            button{font-size:1.1em;padding:.5em 1.2em;margin:4px}\
            #msg{min-height:1.2em}</style></head><body>\
            <img id="v" src="/stream.mjpg" alt="Livebild" title="Klick = hier scharfstellen">\
            <div><button onclick="cmd('focus')">Scharfstellen</button>\
            <button onclick="cmd('focusreset')">Ganzes Bild</button>\
            <button onclick="cmd('shoot')">Foto aufnehmen</button>\
            <a href="/snapshot.jpg" target="_blank"><button>Einzelbild</button></a></div>\
            <div id="msg"></div>\
            <script>function cmd(c){fetch('/'+c).then(r=>{msg.textContent=c=='shoot'?\
            'Foto ausgel\u00f6st':c=='focusreset'?'Fokus: ganzes Bild':'Scharfstellen\u2026';\
            setTimeout(()=>msg.textContent='',2000)}).catch(e=>msg.textContent='Fehler: '+e)}\
            v.onclick=e=>{const r=v.getBoundingClientRect();\
            cmd('focus?x='+((e.clientX-r.left)/r.width).toFixed(3)+\
            '&y='+((e.clientY-r.top)/r.height).toFixed(3))};\
            v.onerror=()=>setTimeout(()=>v.src='/stream.mjpg?'+Date.now(),1000);</script>\
            </body></html>""";
}
