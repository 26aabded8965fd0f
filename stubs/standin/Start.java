/*
 * The start, a stand-in for the phone: boots the real MainActivity under
 * Robolectric with the camera and media stand-ins, and stands in for the touch
 * screen. It reads lines from stdin until "quit" or the end of input:
 *   click <view id>   seek <focus|zoom> <0..1000>   tap <x> <y>   hold <x> <y>
 * and after each prints what the screen shows.
 */
package standin;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import at.evnetix.cameramacro.MainActivity;
import at.evnetix.cameramacro.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private int toastsShown;

    @Test
    public void run() throws Exception {
        Activity a = launch(true, true).get();
        idle(1000);
        System.out.println(screen(a));
        // Typed lines come on their own thread, so that the app's main thread and clock go on meanwhile.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        for (String line; !(line = next(lines)).trim().equals("quit"); ) {
            String[] w = line.trim().split("\\s+");
            try {
                input(a, w);
            } catch (RuntimeException e) {
                System.out.println("? " + line + " (" + e + ")");
            }
            idle(800);
            System.out.println(screen(a));
        }
    }

    private static String next(BlockingQueue<String> lines) {
        String[] line = new String[1];
        while (!await(() -> (line[0] = lines.poll()) != null)) { }
        return line[0];
    }

    /** Boots MainActivity as the phone does: camera permission, cameras, media store, a shown preview. */
    public static ActivityController<MainActivity> launch(boolean permission, boolean backCameras) {
        if (permission) shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA);
        CameraStandIn.install(backCameras);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TextureView preview = c.get().findViewById(R.id.preview);
        // Under Robolectric the TextureView never gets a surface of its own, so its listener is
        // handed a texture here by hand, the way a phone calls it once the preview is on screen.
        if (preview.getSurfaceTextureListener() != null) {
            preview.setSurfaceTexture(new android.graphics.SurfaceTexture(0));
            preview.getSurfaceTextureListener().onSurfaceTextureAvailable(
                    preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
        }
        return c;
    }

    /** Runs the app's main thread, its clock going with the real one, until done holds, at most 5 s. */
    public static boolean await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    private static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Performs one typed line on the activity's views. */
    public static void input(Activity a, String[] w) {
        View v = w.length > 1 ? a.findViewById(a.getResources().getIdentifier(w[1], "id",
                a.getPackageName())) : null;
        switch (w[0]) {
            case "click" -> v.performClick();
            case "seek" -> {
                SeekBar s = (SeekBar) v;
                float x = s.getPaddingLeft() + (s.getWidth() - s.getPaddingLeft()
                        - s.getPaddingRight()) * Integer.parseInt(w[2]) / 1000f;
                touch(s, x, s.getHeight() / 2f, 50);
            }
            case "tap", "hold" -> touch(a.findViewById(R.id.preview), Float.parseFloat(w[1]),
                    Float.parseFloat(w[2]), w[0].equals("tap") ? 100 : 800);
            default -> throw new IllegalArgumentException("unbekannt");
        }
    }

    private static void touch(View v, float x, float y, long held) {
        // Both events are dispatched at once. Only the up event's time stamp lies held ms after
        // the down, and the main looper's clock does not move between them, unlike a finger
        // resting on a real screen.
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + held, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** What the screen shows: info label, controls, stream addresses and new toasts. */
    private String screen(Activity a) {
        StringBuilder sb = new StringBuilder("----\n");
        sb.append(((TextView) a.findViewById(R.id.info)).getText()).append('\n');
        for (int id : new int[]{R.id.flash, R.id.focusMode, R.id.camera, R.id.stream, R.id.shutter}) {
            TextView b = a.findViewById(id);
            sb.append('[').append(b.getText()).append(b.isEnabled() ? "" : " (aus)").append("] ");
        }
        for (int id : new int[]{R.id.focus, R.id.zoom}) {
            SeekBar s = a.findViewById(id);
            sb.append('\n').append(a.getResources().getResourceEntryName(id)).append(": ")
                    .append(s.getVisibility() != View.VISIBLE ? "verborgen"
                            : s.getProgress() + "/1000" + (s.isEnabled() ? "" : " (aus)"));
        }
        TextView si = a.findViewById(R.id.streamInfo);
        if (si.getVisibility() == View.VISIBLE) sb.append('\n').append(si.getText());
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++)
            sb.append("\nToast: ").append((String) ReflectionHelpers.getField(
                    Shadow.extract(toasts.get(toastsShown)), "text"));
        return sb.toString();
    }
}
