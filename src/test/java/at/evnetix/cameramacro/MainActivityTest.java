/*
 * Robolectric tests that drive MainActivity through its widgets and check what it shows and what
 * it sends to the camera. Each test launches the activity with Start.launch, simulates clicks,
 * seek bars and touches through Start.input, and then polls with Start.await. It polls until the
 * repeating request, a single capture recorded by CameraStandIn, the latest toast or the result of
 * the last still matches. A launch with false as the first flag is the case where the activity has
 * to ask for the camera permission. A launch with false as the second flag is the case where it
 * reports that no back camera exists.
 */
package at.evnetix.cameramacro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Objects;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.CameraStandIn;
import standin.MediaStoreStandIn;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Activity of the running test, set by start() or directly by a test; type() and text() work
     * on it.
     */
    private MainActivity a;

    /**
     * The camera opens asynchronously, so a test only proceeds once the first repeating request
     * has reached the camera; without this wait, later checks on CameraStandIn.repeating could see
     * null.
     */
    private void start() {
        a = Start.launch(true, true).get();
        assertTrue(Start.await(() -> CameraStandIn.repeating != null));
    }

    /**
     * Splits one space-separated command such as "seek zoom 500" or "tap 10 10" into the words
     * Start.input takes.
     */
    private void type(String line) {
        Start.input(a, line.split(" "));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the repeating request holds v under k. */
    private <T> void awaitRepeating(CaptureRequest.Key<T> k, T v) {
        // deepEquals is needed because some expected values are arrays such as
        // MeteringRectangle[], which plain equals would compare by identity.
        assertTrue(k.getName() + " = " + v, Start.await(() ->
                Objects.deepEquals(v, CameraStandIn.repeating.get(k))));
    }

    /**
     * True if any single capture sent since the camera setup carried v under k; repeating requests
     * are not in this list.
     */
    private boolean captured(CaptureRequest.Key<Integer> k, int v) {
        return CameraStandIn.captures.stream().anyMatch(r -> Objects.equals(v, r.get(k)));
    }

    @Test
    public void startOpensClosestFocusingCamera() {
        start();
        // The macro lens reports 20 diopters as its closest focus, so 100 cm / 20 = 5,0 cm, closer
        // than the 10 diopters (10,0 cm) of logical camera 0. That is why entry 2 of the three
        // back choices, camera 0 routed to physical lens 2, is the one opened first.
        assertTrue(text(R.id.info), text(R.id.info)
                .startsWith("2/3: ID 0 → phys. 2 · f=2,2 mm · Nahgrenze 5,0 cm"));
        assertEquals("Blitz: Aus", text(R.id.flash));
    }

    @Test
    public void pauseWhileCameraOpensClosesIt() {
        ActivityController<MainActivity> c = Start.launch(true, true);
        a = c.get();
        assertTrue(Start.await(() -> CameraStandIn.repeating != null));
        // The activity's background handler is read by reflection so that work can be queued ahead
        // of the camera's reply.
        Handler bg = ReflectionHelpers.getField(a, "bg");
        bg.post(() -> { // the camera thread is busy: the answer to the next open waits
            try { Thread.sleep(300); } catch (InterruptedException ignored) { }
        });
        type("click camera");
        c.pause();
        // Every camera device the manager created during the test, including the one whose open
        // was still pending at pause, must have been closed.
        for (Object d : (Set<?>) ReflectionHelpers.getStaticField(ShadowCameraManager.class, "createdCameras"))
            assertTrue((boolean) ReflectionHelpers.getField(Shadow.extract(d), "closed"));
    }

    @Test
    public void startWithoutPermissionFinishes() {
        a = Start.launch(false, true).get();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Denies the request by hand with request code 1, since Robolectric does not answer the
        // permission dialog itself.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        Start.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ohne Kamera-Berechtigung geht es nicht.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void startWithoutBackCamera() {
        a = Start.launch(true, false).get();
        Start.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Keine Rückkamera gefunden.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraButtonAndZoomFollowTheCamera() {
        start();
        type("seek zoom 500"); // physical lens: crop region up to its digital zoom of 4×
        // Halfway on the bar gives 1 + 0.5 × (4 − 1) = 2.5×. The 4000×3000 array cropped to
        // 1600×1200 about its centre gives left (4000 − 1600) / 2 = 1200 and top (3000 − 1200) / 2
        // = 900.
        awaitRepeating(CaptureRequest.SCALER_CROP_REGION, new Rect(1200, 900, 2800, 2100));
        type("click camera");
        // Camera 3 reports a minimum focus distance of 0 and no flash, so the flash button is
        // disabled and the focus control is hidden.
        assertTrue(text(R.id.info).startsWith("3/3: ID 3 · f=9,0 mm · Fixfokus · kein Blitz"));
        assertEquals("Kein Blitz", text(R.id.flash));
        assertFalse(a.findViewById(R.id.flash).isEnabled());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.focus).getVisibility());
        type("click camera"); // logical camera: zoom ratio 0.6–8×
        // The camera button wraps from the last entry, 3/3, back to the first, 1/3.
        assertTrue(text(R.id.info).startsWith("1/3: ID 0 · f=4,7 mm · Nahgrenze 10,0 cm · Blitz ✓"));
        type("seek zoom 500");
        // 4.3 = 0.6 + 0.5 × (8 − 0.6), the halfway point of the ratio range given above.
        awaitRepeating(CaptureRequest.CONTROL_ZOOM_RATIO, 4.3f);
    }

    @Test
    public void flashCyclesTorchAndFlash() {
        start();
        // The flash button cycles Off → torch → always flash → Off. Each state is also checked in
        // the repeating request, not just on the label.
        type("click flash");
        assertEquals("Dauerlicht", text(R.id.flash));
        awaitRepeating(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
        type("click flash");
        assertEquals("Blitz: Ein", text(R.id.flash));
        awaitRepeating(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        type("click flash");
        assertEquals("Blitz: Aus", text(R.id.flash));
    }

    @Test
    public void focusModesAndManualFocus() {
        start();
        assertEquals("AF Makro", text(R.id.focusMode));
        type("click focusMode");
        assertEquals("AF Einzel", text(R.id.focusMode));
        awaitRepeating(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        type("click focusMode");
        assertEquals("MF", text(R.id.focusMode));
        awaitRepeating(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        // 500 is half the bar, and the macro lens's closest focus is 20 diopters, so the expected
        // distance is 10 diopters.
        type("seek focus 500"); // half of the lens's 20 diopters
        awaitRepeating(CaptureRequest.LENS_FOCUS_DISTANCE, 10f);
        type("click focusMode");
        assertEquals("AF Makro", text(R.id.focusMode));
    }

    @Test
    public void tapMetersThereLongPressResets() {
        start();
        View p = a.findViewById(R.id.preview);
        // The centre of the preview maps to the centre (2000, 1500) of the 4000×3000 array. A
        // 480-pixel square around it starts at 2000 − 240 = 1760 and 1500 − 240 = 1260, with
        // weight 999.
        type("tap " + p.getWidth() / 2 + " " + p.getHeight() / 2);
        awaitRepeating(CaptureRequest.CONTROL_AF_REGIONS,
                new MeteringRectangle[]{new MeteringRectangle(1760, 1260, 480, 480, 999)});
        assertTrue(captured(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START));
        // A long press restores the zero-weight rectangle, the same whole-picture region the
        // device templates start with.
        type("hold 10 10");
        awaitRepeating(CaptureRequest.CONTROL_AF_REGIONS,
                new MeteringRectangle[]{new MeteringRectangle(0, 0, 0, 0, 0)});
        assertEquals("Fokus: ganzes Bild", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shutterWaitsForTheNewFocus() {
        start();
        // The AF run started at launch must lock first, so that the shutter's own AF trigger
        // starts a fresh scan.
        assertTrue(Start.await(() -> text(R.id.info).contains("scharf (gesperrt)"))); // the start's AF run
        type("click shutter");
        assertTrue(Start.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Gespeichert: ")));
        // The still must report FOCUSED_LOCKED, which the camera only reaches after the five scan
        // frames that follow a trigger. This shows the shutter waited for the new scan instead of
        // taking the still during it.
        assertEquals(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
                (int) CameraStandIn.still.get(CaptureResult.CONTROL_AF_STATE));
    }

    @Test
    public void shutterWithFlashSavesJpeg() throws Exception {
        start();
        // Two clicks move Off → torch → always flash.
        type("click flash");
        type("click flash");
        type("click shutter");
        assertTrue(Start.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Gespeichert: ")));
        String name = ShadowToast.getTextOfLatestToast().substring("Gespeichert: ".length());
        assertTrue(name, name.matches("Pictures/Makro/MAKRO_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(captured(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START));
        assertTrue(captured(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START));
        // FLASH_REQUIRED only appears once the five precapture frames have run out and the AE mode
        // is ON_ALWAYS_FLASH, so the still followed a finished precapture metering.
        assertEquals(CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED, // metered before the still
                (int) CameraStandIn.still.get(CaptureResult.CONTROL_AE_STATE));
        // is_pending 0 on the newest MediaStore row shows that the entry was published after the
        // JPEG was written. ImageIO.read then proves the file holds a readable image.
        assertEquals(0, (int) MediaStoreStandIn.rows.get(MediaStoreStandIn.rows.size() - 1)
                .getAsInteger("is_pending"));
        assertNotNull(ImageIO.read(new File(MediaStoreStandIn.ROOT, name)));
    }
}
