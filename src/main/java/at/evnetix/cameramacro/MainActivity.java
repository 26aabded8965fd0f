/*
 * Runs a Camera2 back camera for close-up shots: it collects the back cameras and the physical
 * lenses of logical multi-cameras, preselects the one that focuses closest, and exposes focus
 * mode, manual focus, zoom, flash, tap-to-meter and an optional LAN preview stream. The UI thread
 * only changes fields such as afMode, zoom, flashMode and meterRegions, then posts work to the
 * "camera" handler thread, where the shared previewBuilder is rebuilt and resent. Control runs
 * through openCamera, onOpened, createSession and onConfigured, then updatePreview installs the
 * repeating request whose results all pass through captureCallback. The shutter is a state machine
 * that process advances one preview result at a time: AF lock, then optional flash precapture,
 * then captureStill; saveImage stores the JPEG through MediaStore. With streaming on, a third YUV
 * output feeds onStreamImage on its own thread, which publishes JPEG frames to StreamServer, and
 * remote commands come back onto the UI thread.
 */
package at.evnetix.cameramacro;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * Makro-Kamera.
 *
 * Wählt unter allen Rückkameras (einschließlich der physischen Linsen einer
 * logischen Mehrfachkamera) die mit der kürzesten Nahgrenze. Angeboten werden
 * die verfügbaren AF-Modi, manueller Fokus, Zoom, Blitz, Tippen zum
 * Fokussieren (langer Druck setzt zurück) sowie ein optionaler Vorschau-Stream
 * mit Fernbedienung im lokalen Netz.
 *
 * Der Auslöser arbeitet in Stufen: erst Scharfstellen, bei eingeschaltetem
 * Blitz dann die Belichtungs-Vormessung, danach die Aufnahme.
 */
public class MainActivity extends Activity {

    /**
     * Request code for the camera permission dialog; onRequestPermissionsResult only continues
     * when the code and the first result match.
     */
    private static final int REQ_CAMERA = 1;

    /**
     * Shutter states: setState writes them on the camera thread, and closeCamera resets them from
     * the UI thread. Only STATE_PREVIEW lets cancelAf, triggerAf and takePicture send requests,
     * and process ignores results in PREVIEW and CAPTURING.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAIT_AF = 1;          // auf Scharfstellen warten
    private static final int STATE_WAIT_PRECAPTURE = 2;  // Vormessung abwarten
    private static final int STATE_WAIT_NON_PRECAPTURE = 3; // Ende der Vormessung abwarten
    private static final int STATE_CAPTURING = 4;

    /** Wartezeit in Vorschaubildern, danach wird nicht länger gewartet. */
    private static final int STATE_TIMEOUT_FRAMES = 45;

    /**
     * Flash settings double as indexes into FLASH_NAMES; the flash button cycles 0, 1, 2 and back
     * to 0 with (flashMode + 1) % 3.
     */
    private static final int FLASH_OFF = 0;
    private static final int FLASH_TORCH = 1;
    private static final int FLASH_ON = 2;
    private static final String[] FLASH_NAMES =
            {"Blitz: Aus", "Dauerlicht", "Blitz: Ein"};

    /**
     * Marker for manual focus in focusChoices. It is not a Camera2 AF mode, so applyFocusChoice
     * turns it into manualFocus = true with afMode OFF.
     */
    private static final int MF = -1;
    /**
     * Parallel to FOCUS_NAMES by index and used only to find the button label. The OFF entry
     * labels the single fallback choice of a camera that offers neither AF modes nor manual focus.
     */
    private static final int[] FOCUS_MODES =
            {CameraMetadata.CONTROL_AF_MODE_MACRO, // Makro
             CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
             CameraMetadata.CONTROL_AF_MODE_AUTO, // Einzel-AF
             MF,
             CameraMetadata.CONTROL_AF_MODE_OFF}; // Fixfokus
    private static final String[] FOCUS_NAMES =
            {"AF Makro", "AF Dauer", "AF Einzel", "MF", "Fixfokus"};

    /** Eine gefundene Kamera mit allem, was zu ihrer Auswahl und diesem Programm gehört. */
    private static final class CamEntry {
        /**
         * Id handed to CameraManager.openCamera; for a physical lens this is the logical camera
         * that owns it.
         */
        final String logicalId;
        /** Nur gesetzt bei einer physischen Linse einer logischen Kamera. */
        final String physicalId;
        /**
         * Characteristics of the lens actually used, physical or logical. Focus range, AF modes,
         * metering limits, crop and sensor orientation are all read from here.
         */
        final CameraCharacteristics chars;
        /** Merkmale der logischen Kamera, zu der die Linse gehört. */
        final CameraCharacteristics logicalChars;
        /**
         * Closest focus in diopters (1/m), 0 when the key is missing, which the code treats as
         * fixed focus. A larger value means closer focus: 10 diopters is 10 cm and 40 diopters is
         * 2.5 cm.
         */
        final float minFocusDiopters;
        /**
         * Manual sensor capability; configureControls accepts it, as an alternative to the
         * LENS_FOCUS_DISTANCE request key, for offering manual focus.
         */
        final boolean manualSensor;
        /** Blitz entweder an der Linse selbst oder an der logischen Kamera. */
        final boolean flash;

        /**
         * Derives the selection fields once from the characteristics, so later code never queries
         * them again for these values.
         */
        CamEntry(String logicalId, String physicalId,
                 CameraCharacteristics chars, CameraCharacteristics logicalChars) {
            this.logicalId = logicalId;
            this.physicalId = physicalId;
            this.chars = chars;
            this.logicalChars = logicalChars;
            Float min = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            minFocusDiopters = min == null ? 0 : min;
            manualSensor = hasCapability(chars, CameraMetadata
                    .REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
            // Either source counts because a physical lens may not report the flash that the
            // logical camera fires.
            flash = Boolean.TRUE.equals(logicalChars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
                    || Boolean.TRUE.equals(chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        }

        /**
         * Builds the camera line in the info text, for example "ID 0 → phys. 2 · f=4,7 mm ·
         * Nahgrenze 2,5 cm · Blitz ✓". Locale.GERMAN gives the decimal comma, and 100 / 40
         * diopters yields the 2.5 cm.
         */
        String label() {
            StringBuilder sb = new StringBuilder("ID ").append(logicalId);
            if (physicalId != null) sb.append(" → phys. ").append(physicalId);
            float[] focals = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            // Only the first listed focal length is shown, even when the lens reports several.
            if (focals != null && focals.length > 0)
                sb.append(String.format(Locale.GERMAN, " · f=%.1f mm", focals[0]));
            if (minFocusDiopters > 0)
                sb.append(String.format(Locale.GERMAN, " · Nahgrenze %.1f cm",
                        100f / minFocusDiopters));
            else
                sb.append(" · Fixfokus");
            sb.append(flash ? " · Blitz ✓" : " · kein Blitz");
            return sb.toString();
        }
    }

    /**
     * Filled once in onCreate by findCameras. camIndex points into it and stays -1 when nothing
     * was found, which makes openCamera return at once.
     */
    private final List<CamEntry> cams = new ArrayList<>();
    private int camIndex = -1;
    /**
     * Current entry, set by openCamera on the UI thread and read from the camera and stream
     * threads; onStreamImage copies it to a local before use.
     */
    private CamEntry cam;
    /**
     * Request keys the logical camera accepts per physical lens. It is empty for a logical camera,
     * so put() then only sets the ordinary key.
     */
    private List<CaptureRequest.Key<?>> physKeys = Collections.emptyList();

    private CameraManager manager;
    /**
     * Set in onOpened on the camera thread; while it is non-null, openCamera refuses to open a
     * second device.
     */
    private CameraDevice device;
    /** Zählt herunter, sobald das laufende Öffnen der Kamera beantwortet ist. */
    private CountDownLatch opening;
    private CameraCaptureSession session;
    /**
     * Shared preview request builder, touched only in tasks on the camera thread. Every one-shot
     * trigger (AF START or CANCEL, precapture START) is set, built and then reset to IDLE, so the
     * repeating request never carries a trigger.
     */
    private CaptureRequest.Builder previewBuilder;
    private ImageReader reader;

    /**
     * Exists only between onResume and onPause. A null bg marks the paused state, and most methods
     * return early on it.
     */
    private HandlerThread bgThread;
    private Handler bg;

    private TextureView preview;
    private TextView info;
    private Button flashButton, focusModeButton;
    private SeekBar focusBar, zoomBar;

    private int flashMode = FLASH_OFF;
    /**
     * AF mode actually sent to the camera; it is OFF whenever manualFocus is set.
     */
    private int afMode = CameraMetadata.CONTROL_AF_MODE_OFF;
    private boolean manualFocus;
    /** Wählbare Fokusarten der aktuellen Kamera; der Fokus-Knopf schaltet durch. */
    private final List<Integer> focusChoices = new ArrayList<>();
    private int focusChoice;
    /**
     * Manual focus distance in diopters, from 0 (infinity) up to cam.minFocusDiopters (closest).
     */
    private float focusDiopters;

    /**
     * The meaning follows useZoomRatio: a CONTROL_ZOOM_RATIO value, where zoomMin may be below 1,
     * or a divisor for the sensor crop.
     */
    private float zoom = 1f, zoomMin = 1f, zoomMax = 1f;
    private boolean useZoomRatio;

    // — Fernbedienung (LAN-Stream) ——————————————————————————————————————————
    private SharedPreferences prefs;
    private Button streamButton;
    private TextView streamInfo;
    /**
     * Volatile because the stream thread reads it for every frame while the UI thread starts and
     * stops the server.
     */
    private volatile StreamServer streamServer;
    /** Ob der Stream eingeschaltet ist; wird in den Einstellungen gemerkt. */
    private boolean streamOn;
    private HandlerThread streamThread;
    private Handler streamHandler;
    /**
     * Third session output, present only while streaming is on; its callbacks run on
     * streamHandler.
     */
    private ImageReader streamReader;
    /** Drehung des zuletzt gestreamten Bildes; vom Stream-Faden geschrieben. */
    private volatile int streamRotation = 90;
    /**
     * Device rotation snapped to 0, 90, 180 or 270 by the orientation listener, and read by the
     * camera and stream threads for JPEG and stream rotation.
     */
    private volatile int deviceDegrees;
    private OrientationEventListener orientationListener;
    /**
     * Uptime of the last published stream frame, touched only on the stream thread to limit the
     * frame rate.
     */
    private long lastStreamFrame;

    /**
     * Volatile because closeCamera resets it on the UI thread while the camera thread reads and
     * advances it.
     */
    private volatile int state = STATE_PREVIEW;
    /**
     * Results counted since the last setState; process gives up waiting once it passes
     * STATE_TIMEOUT_FRAMES.
     */
    private int stateFrames;
    /** Ob das Ergebnis der AF-Anfrage des Auslösers schon kam. */
    private boolean afStarted;
    /**
     * Uptime of the last info text update; showFocus uses it to limit the update rate.
     */
    private long lastInfoUpdate;

    /** Standard-Messbereiche der Vorschau-Vorlage. */
    private MeteringRectangle[] defaultAfRegions;
    /**
     * Template regions, captured in createSession and restored whenever meterRegions is null.
     */
    private MeteringRectangle[] defaultAeRegions;
    /** Messrechteck, das zuletzt durch Tippen auf das Bild gewählt wurde; gilt für Autofokus und Belichtung. */
    private volatile MeteringRectangle[] meterRegions;

    /**
     * Receives the results of the repeating preview request and of the shutter's AF and precapture
     * captures, all on the camera thread. Each result first refreshes the info text and then
     * advances the shutter state machine, and an error there drops back to preview.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r,
                                               TotalCaptureResult result) {
                    showFocus(result);
                    try {
                        process(result);
                    } catch (CameraAccessException | IllegalStateException e) {
                        toast("Aufnahme-Fehler: " + e.getMessage());
                        setState(STATE_PREVIEW);
                    }
                }
            };

    /**
     * Wires the views and listeners and finds the cameras once; the camera itself is only opened
     * from onResume.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the display awake while the activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        // Inhalt zwischen Systemleisten und Display-Aussparung halten.
        final View root = findViewById(R.id.root);
        // Padding comes from system bars and cutout only on API 30 and later; older versions leave
        // the root unpadded.
        root.setOnApplyWindowInsetsListener((v, wi) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = wi.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            return wi;
        });

        manager = getSystemService(CameraManager.class);
        preview = findViewById(R.id.preview);
        info = findViewById(R.id.info);
        streamInfo = findViewById(R.id.streamInfo);
        // Stores whether streaming was on, so the choice survives restarts and is applied in
        // onResume.
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        streamOn = prefs.getBoolean("stream", false);
        flashButton = findViewById(R.id.flash);
        focusModeButton = findViewById(R.id.focusMode);
        focusBar = findViewById(R.id.focus);
        zoomBar = findViewById(R.id.zoom);
        streamButton = findViewById(R.id.stream);

        // Vorschau zunächst im Hochformat 3:4
        ViewGroup.LayoutParams lp = preview.getLayoutParams();
        // Placeholder height for a 3:4 portrait preview, for example 1080 px wide gives 1440 px
        // tall, until createSession sets the height from the chosen preview size.
        int screenW = getResources().getDisplayMetrics().widthPixels;
        lp.height = screenW * 4 / 3;
        preview.setLayoutParams(lp);

        findViewById(R.id.shutter).setOnClickListener(v -> takePicture());

        // Moves to the next camera in the list, wrapping at the end. closeCamera waits for an open
        // still in progress, so the reopen never overlaps it.
        findViewById(R.id.camera).setOnClickListener(v -> {
            if (cams.isEmpty()) return;
            camIndex = (camIndex + 1) % cams.size();
            closeCamera();
            openCamera();
        });

        flashButton.setOnClickListener(v -> {
            // Cycles off, torch, on; updatePreview resends the repeating request so a torch change
            // shows at once.
            flashMode = (flashMode + 1) % 3;
            flashButton.setText(FLASH_NAMES[flashMode]);
            updatePreview();
        });

        // Nächste Fokusart: Messpunkt verwerfen, laufenden AF abbrechen und bei
        // Bedarf neu anstoßen.
        focusModeButton.setOnClickListener(v -> {
            // With one choice there is nothing to cycle, and the button is disabled anyway.
            if (focusChoices.size() < 2) return;
            focusChoice = (focusChoice + 1) % focusChoices.size();
            applyFocusChoice();
            // A new focus mode discards the tapped rectangle so metering goes back to the template
            // regions before the AF run restarts.
            meterRegions = null;
            cancelAf();
            updatePreview();
            // Only AUTO and MACRO need an explicit start; continuous AF runs by itself and MF and
            // OFF never scan.
            if (needsAfTrigger()) triggerAf();
        });

        // Ein kurzer Tipp stellt auf den berührten Bildpunkt scharf (und misst dort
        // die Belichtung), ein längerer (über 600 ms) setzt zurück.
        preview.setOnTouchListener((v, ev) -> {
            // Acts only on release, so the press duration from down time to up time can pick
            // between reset and tap-to-focus.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                long held = ev.getEventTime() - ev.getDownTime();
                if (held > 600) {
                    focusReset();
                } else {
                    // The tap becomes fractions from 0 to 1 of the view, which focusAtImage
                    // rotates onto the sensor axes using the sensor orientation.
                    focusAtImage(ev.getX() / v.getWidth(), ev.getY() / v.getHeight(),
                            sensorOrientation());
                }
                v.performClick();
            }
            // Consuming every event is what keeps ACTION_UP arriving at this listener.
            return true;
        });

        // Toggles the stream, persists the choice and rebuilds the session, since outputs cannot
        // be added to a configured session.
        streamButton.setOnClickListener(v -> {
            streamOn = !streamOn;
            prefs.edit().putBoolean("stream", streamOn).apply();
            if (streamOn) startStreamServer(); else stopStreamServer();
            // Sitzung neu aufbauen, damit das Stream-Ziel hinzukommt oder wegfällt.
            closeCamera();
            openCamera();
        });

        // Progress 0 to 1000 maps linearly onto 0 to minFocusDiopters, for example 20 diopters and
        // progress 250 give 5 diopters, a focus distance of 20 cm.
        focusBar.setMax(1000);
        focusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean user) {
                if (cam == null) return;
                focusDiopters = cam.minFocusDiopters * p / 1000f;
                // Programmatic setProgress calls from configureControls update the value without
                // resending the request.
                if (user && manualFocus) updatePreview();
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });

        zoomBar.setMax(1000);
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Linear map onto the zoom range, for example zoomMin 0.6, zoomMax 8 and progress
                // 500 give 0.6 + 7.4 × 0.5 = 4.3.
                zoom = zoomMin + (zoomMax - zoomMin) * p / 1000f;
                if (user) updatePreview();
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });

        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int o) {
                if (o == ORIENTATION_UNKNOWN) return;
                // Snaps to the nearest multiple of 90: 44 gives 0, 46 gives 90, and 350 gives 395
                // / 90 × 90 = 360, which wraps to 0.
                deviceDegrees = ((o + 45) / 90 * 90) % 360;
            }
        };

        // Runs once per activity instance; a failure leaves cams empty and camIndex at -1.
        try {
            findCameras();
        } catch (CameraAccessException e) {
            toast("Kamerazugriff fehlgeschlagen: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        // Both threads are created anew on each resume because onPause quits and joins them.
        super.onResume();
        orientationListener.enable();
        bgThread = new HandlerThread("camera");
        bgThread.start();
        bg = new Handler(bgThread.getLooper());
        // Der Stream hat einen eigenen Faden für die JPEG-Kodierung.
        streamThread = new HandlerThread("stream");
        streamThread.start();
        streamHandler = new Handler(streamThread.getLooper());
        // Starts the server here so a stored "stream on" setting takes effect again after a pause.
        if (streamOn) startStreamServer();

        // Without the permission the dialog is shown, and onRequestPermissionsResult continues
        // with startWhenReady.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        } else {
            startWhenReady();
        }
    }

    @Override
    protected void onPause() {
        // The camera closes first, while streamHandler still exists, so the stream reader's close
        // is posted to the stream thread. quitSafely still runs that posted close before the
        // looper ends, and the joins ensure no callback runs after the handler fields are cleared.
        closeCamera();
        stopStreamServer();
        orientationListener.disable();
        streamThread.quitSafely();
        try { streamThread.join(); } catch (InterruptedException ignored) { }
        streamThread = null;
        streamHandler = null;
        bgThread.quitSafely();
        try { bgThread.join(); } catch (InterruptedException ignored) { }
        bgThread = null;
        bg = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] results) {
        // Anything other than an explicit grant of the camera permission ends the activity.
        if (code == REQ_CAMERA && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            startWhenReady();
        } else {
            toast("Ohne Kamera-Berechtigung geht es nicht.");
            finish();
        }
    }

    /**
     * Opens at once when the TextureView surface exists; otherwise the open waits for
     * onSurfaceTextureAvailable.
     */
    private void startWhenReady() {
        if (preview.isAvailable()) {
            openCamera();
        } else {
            preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                    openCamera();
                }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture s) { }
            });
        }
    }

    /**
     * Linear search of the capability list; a missing list counts as no capability.
     */
    private static boolean hasCapability(CameraCharacteristics cc, int cap) {
        int[] caps = cc.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (caps == null) return false;
        for (int c : caps) if (c == cap) return true;
        return false;
    }

    /** Sammelt alle Rückkameras und ihre physischen Linsen und wählt die mit der kürzesten Nahgrenze. */
    private void findCameras() throws CameraAccessException {
        // The full id list is kept so that physical ids which are also listed on their own are not
        // added twice.
        List<String> ids = Arrays.asList(manager.getCameraIdList());
        for (String id : ids) {
            CameraCharacteristics cc = manager.getCameraCharacteristics(id);
            Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
            // Front and external cameras, and cameras without a facing value, are skipped.
            if (facing == null || facing != CameraMetadata.LENS_FACING_BACK) continue;

            // The logical camera is always an entry of its own, acting as its own logical camera.
            cams.add(new CamEntry(id, null, cc, cc));
            if (hasCapability(cc, CameraMetadata
                    .REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
                for (String phys : cc.getPhysicalCameraIds()) {
                    if (ids.contains(phys)) continue; // bereits als eigene ID aufgeführt
                    cams.add(new CamEntry(id, phys,
                            manager.getCameraCharacteristics(phys), cc));
                }
            }
        }
        // Picks the highest diopter value, which is the closest focus; strict > keeps the first of
        // equal entries. Starting at -1 still selects index 0 when every camera reports 0.
        // Example: values 0, 10 and 33.3 select index 2.
        float best = -1;
        for (int i = 0; i < cams.size(); i++) {
            if (cams.get(i).minFocusDiopters > best) {
                best = cams.get(i).minFocusDiopters;
                camIndex = i;
            }
        }
        if (cams.isEmpty()) toast("Keine Rückkamera gefunden.");
    }

    private void openCamera() {
        // Refuses when there is no camera, while paused, when a device is already open, or while
        // an open is still pending.
        if (camIndex < 0 || bg == null || device != null || opening != null) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        cam = cams.get(camIndex);
        // Controls are set up on the calling thread before the open, so createSession on the
        // camera thread finds zoom, focus and physKeys ready.
        configureControls();
        // The callbacks count down the local latch, so a later open with a new latch is never
        // released by an old callback.
        CountDownLatch opened = opening = new CountDownLatch(1);
        try {
            manager.openCamera(cam.logicalId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice d) {
                    // The device must be assigned before createSession, which builds requests from
                    // it.
                    device = d;
                    createSession();
                    // Counted down after the session was requested, so a waiting closeCamera sees
                    // the device and closes it.
                    opened.countDown();
                }

                @Override
                public void onDisconnected(CameraDevice d) {
                    d.close();
                    device = null;
                    opened.countDown();
                }

                @Override
                public void onError(CameraDevice d, int err) {
                    d.close();
                    device = null;
                    opened.countDown();
                    toast("Kamerafehler " + err);
                }
            }, bg);
        } catch (CameraAccessException e) {
            // No callback will follow a thrown exception, so the pending marker is cleared here to
            // let later opens proceed.
            opening = null;
            toast("Kamera kann nicht geöffnet werden: " + e.getMessage());
        }
    }

    private void closeCamera() {
        // Resetting the state stops queued shutter steps, because the camera thread tasks check
        // it.
        state = STATE_PREVIEW;
        // Ein noch laufendes Öffnen abwarten, damit dessen Kamera hier mit geschlossen wird.
        if (opening != null) {
            // Blocks the calling thread until the pending open has answered, so its device is set
            // and is closed below.
            try { opening.await(); } catch (InterruptedException ignored) { }
            opening = null;
        }
        // Session, device and JPEG reader are closed in that order and their fields cleared, which
        // makes later posted tasks return early.
        if (session != null) { session.close(); session = null; }
        if (device != null) { device.close(); device = null; }
        if (reader != null) { reader.close(); reader = null; }
        if (streamReader != null) {
            ImageReader r = streamReader;
            streamReader = null;
            // Auf dem Stream-Faden schließen, damit dort kein Bild mehr nach dem
            // Schließen bearbeitet wird.
            if (streamHandler == null || !streamHandler.post(r::close)) r.close();
        }
    }

    // — Fernbedienung ————————————————————————————————————————————————————————

    private void startStreamServer() {
        // Starting is idempotent; a running server is kept.
        if (streamServer != null) return;
        // Every remote command is moved to the UI thread because the handlers read and change view
        // state and camera fields.
        StreamServer srv = new StreamServer(new StreamServer.Commands() {
            @Override public void shoot() { runOnUiThread(MainActivity.this::takePicture); }
            // Remote taps use streamRotation, the rotation of the frame the viewer saw, so the tap
            // maps onto the same sensor point as on the stream image.
            @Override public void focus(float x, float y) {
                // Negative Koordinaten: nur den Autofokus neu anstoßen.
                runOnUiThread(() -> {
                    if (x < 0 || y < 0) triggerAf();
                    else focusAtImage(x, y, streamRotation);
                });
            }
            @Override public void focusReset() { runOnUiThread(MainActivity.this::focusReset); }
        });
        try {
            // The field is set only after start succeeds, so onStreamImage never publishes to a
            // server that failed to start.
            srv.start();
            streamServer = srv;
            // Alle lokalen Adressen anzeigen, unter denen der Stream erreichbar ist.
            StringBuilder sb = new StringBuilder("Stream am PC im Browser öffnen:");
            // One URL per local address, or a hint with the port when there is none.
            List<String> ips = StreamServer.localAddresses();
            for (String ip : ips) sb.append("\nhttp://").append(ip).append(':')
                    .append(StreamServer.PORT).append('/');
            if (ips.isEmpty()) sb.append("\nkein WLAN/Hotspot – Port ").append(StreamServer.PORT);
            streamInfo.setText(sb);
        } catch (IOException e) {
            toast("Stream-Server startet nicht: " + e.getMessage());
            // Only the in-memory switch is cleared; the stored preference keeps its value.
            streamOn = false;
        }
        showStreamState();
    }

    private void stopStreamServer() {
        if (streamServer != null) { streamServer.stop(); streamServer = null; }
        showStreamState();
    }

    /**
     * The button follows the user's switch, while the address text is visible only while a server
     * is actually running.
     */
    private void showStreamState() {
        boolean running = streamServer != null;
        streamButton.setText(streamOn ? "Stream: Ein" : "Stream: Aus");
        streamInfo.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    /** Holt das jüngste Vorschaubild; ältere Bilder werden verworfen. */
    private void onStreamImage(ImageReader r) {
        // Runs on the stream thread.
        final Image image;
        try {
            // Takes the newest buffered frame and drops older ones, so a slow encoder never falls
            // behind the camera.
            image = r.acquireLatestImage();
        } catch (IllegalStateException e) {
            // After the reader was closed acquire throws, and the frame is simply not used.
            return; // Leser bereits geschlossen
        }
        if (image == null) return;
        try {
            StreamServer srv = streamServer;
            long now = SystemClock.uptimeMillis();
            // Ohne Zuschauer nicht kodieren; höchstens ein Bild je 50 ms.
            if (srv == null || !srv.hasViewers() || now - lastStreamFrame < 50) return;
            lastStreamFrame = now;
            // Bild aufrecht drehen; die Drehung wird für das Tippen zum Fokussieren gemerkt.
            CamEntry c = cam;
            Integer so = c == null ? null
                    : c.chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Sensor orientation plus device rotation, for example 90 + 270 = 360, which wraps to
            // 0 (upright).
            int rot = ((so == null ? 90 : so) + deviceDegrees) % 360;
            streamRotation = rot;
            // JPEG quality 75 for the stream.
            srv.publish(StreamServer.toJpeg(image, rot, 75));
        } catch (RuntimeException ignored) {
            // das Bild überspringen
        } finally {
            // Closing returns the buffer; with maxImages 2 the reader would stop delivering frames
            // otherwise.
            image.close();
        }
    }

    /** Liest aus den Fähigkeiten der aktuellen Kamera, welche Bedienelemente sinnvoll sind. */
    private void configureControls() {
        // AF modes of the current lens; a missing list leaves only manual focus or the fixed-focus
        // fallback.
        int[] modes = cam.chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        List<Integer> modeList = new ArrayList<>();
        if (modes != null) for (int m : modes) modeList.add(m);
        List<CaptureRequest.Key<?>> keys = cam.chars.getAvailableCaptureRequestKeys();
        // Manual focus needs a focus range and either the manual sensor capability or the
        // LENS_FOCUS_DISTANCE request key.
        boolean mf = cam.minFocusDiopters > 0
                && (cam.manualSensor || (keys != null
                && keys.contains(CaptureRequest.LENS_FOCUS_DISTANCE)));

        // Choices are kept in the order Macro, Continuous, Auto, MF, so the first supported of
        // these becomes the default.
        focusChoices.clear();
        for (int m : new int[]{CameraMetadata.CONTROL_AF_MODE_MACRO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraMetadata.CONTROL_AF_MODE_AUTO})
            if (modeList.contains(m)) focusChoices.add(m);
        if (mf) focusChoices.add(MF);
        if (focusChoices.isEmpty()) focusChoices.add(CameraMetadata.CONTROL_AF_MODE_OFF);
        // Every camera starts on its first choice, and the rectangle of the previous camera no
        // longer applies.
        focusChoice = 0;
        meterRegions = null; // gespeichertes Rechteck gehört zur letzten Kamera

        applyFocusChoice();
        focusModeButton.setEnabled(focusChoices.size() > 1);
        focusBar.setVisibility(mf ? View.VISIBLE : View.INVISIBLE);
        // The manual focus slider starts at the closest distance, and focusDiopters is set
        // directly because the listener ignores changes while cam is being set up.
        focusBar.setProgress(1000);
        focusDiopters = cam.minFocusDiopters;

        // Zoom: ab Android 11 bei der logischen Kamera als Zoomverhältnis, sonst
        // über den Zuschnitt bis zur digitalen Höchstvergrößerung; höchstens 8×
        useZoomRatio = false;
        zoomMin = zoomMax = 1f;
        // The zoom ratio is used only for a logical camera on API 30 or later; physical lenses
        // always zoom by cropping.
        if (Build.VERSION.SDK_INT >= 30 && cam.physicalId == null) {
            Range<Float> r = cam.chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            if (r != null) {
                useZoomRatio = true;
                zoomMin = r.getLower();
                // The upper end is capped at 8× even when the camera allows more.
                zoomMax = Math.min(r.getUpper(), 8f);
            }
        }
        if (!useZoomRatio) {
            Float dz = cam.chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // Cropping uses a zoomMin of 1; a missing digital zoom value gives zoomMax 1, which
            // disables the slider below.
            zoomMax = Math.min(dz == null ? 1f : dz, 8f);
        }
        // Starts at 1× or at zoomMin if that is higher. With a range of 0.6 to 8 the slider lands
        // at round(0.4 / 7.4 × 1000) = 54.
        zoom = Math.max(1f, zoomMin);
        zoomBar.setProgress(zoomMax > zoomMin
                ? Math.round((zoom - zoomMin) / (zoomMax - zoomMin) * 1000f) : 0);
        zoomBar.setEnabled(zoomMax > zoomMin);

        // Forces flash off for a camera without flash so applySettings never requests it.
        if (!cam.flash) flashMode = FLASH_OFF;
        flashButton.setEnabled(cam.flash);
        flashButton.setText(cam.flash ? FLASH_NAMES[flashMode] : "Kein Blitz");

        // The per-lens key list exists only for a physical lens and comes from the owning logical
        // camera.
        physKeys = cam.physicalId == null ? Collections.emptyList()
                : cam.logicalChars.getAvailablePhysicalCameraRequestKeys();
        if (physKeys == null) physKeys = Collections.emptyList();

        info.setText((camIndex + 1) + "/" + cams.size() + ": " + cam.label());
    }

    /** Größtes 4:3-Format bis zur Breite max, sonst das größte Format bis dahin. */
    private static Size pick43(Size[] sizes, int max) {
        // Returns the largest exact 4:3 size not wider than max, otherwise the largest size of any
        // shape within max, otherwise the first size. Example with max 1920: from 1920×1080,
        // 1440×1080 and 2560×1920 it returns 1440×1080, the 4:3 size, despite the larger 16:9 one.
        Size best43 = null, bestAny = null;
        for (Size s : sizes) {
            if (s.getWidth() > max) continue;
            long px = (long) s.getWidth() * s.getHeight();
            if (bestAny == null
                    || px > (long) bestAny.getWidth() * bestAny.getHeight()) bestAny = s;
            // Exact 4:3 test without division, for example 4000 × 3 == 3000 × 4.
            if (s.getWidth() * 3 == s.getHeight() * 4
                    && (best43 == null
                        || px > (long) best43.getWidth() * best43.getHeight())) best43 = s;
        }
        return best43 != null ? best43 : (bestAny != null ? bestAny : sizes[0]);
    }

    private void createSession() {
        try {
            // A physical lens may lack its own stream map, in which case the logical camera's map
            // is used.
            StreamConfigurationMap map = cam.chars.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) map = cam.logicalChars.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // The JPEG size has no width limit, so the largest 4:3 still is used.
            Size jpegSize = pick43(map.getOutputSizes(ImageFormat.JPEG), Integer.MAX_VALUE);
            Size prev = pick43(map.getOutputSizes(SurfaceTexture.class), 1920);
            // Sizes are given in landscape, so height = width × w / h: a 1080 px wide view with
            // 1440×1080 becomes 1440 px tall. This is posted because it runs on the camera thread.
            runOnUiThread(() -> { // Vorschaufenster an das Seitenverhältnis der Vorschau anpassen
                ViewGroup.LayoutParams lp = preview.getLayoutParams();
                lp.height = preview.getWidth() * prev.getWidth() / prev.getHeight();
                preview.setLayoutParams(lp);
            });

            // Two buffers; saveImage runs on the camera thread for each JPEG.
            reader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(),
                    ImageFormat.JPEG, 2);
            reader.setOnImageAvailableListener(this::saveImage, bg);

            // Drittes Ziel für die Fernbedienung im YUV-Format.
            List<OutputConfiguration> configs = new ArrayList<>();
            Surface streamSurface = null;
            // The stream output exists only with streaming on and a running stream thread, at most
            // 1280 px wide.
            if (streamOn && streamHandler != null) {
                Size ss = pick43(map.getOutputSizes(ImageFormat.YUV_420_888), 1280);
                streamReader = ImageReader.newInstance(ss.getWidth(), ss.getHeight(),
                        ImageFormat.YUV_420_888, 2);
                streamReader.setOnImageAvailableListener(this::onStreamImage, streamHandler);
                streamSurface = streamReader.getSurface();
            }

            SurfaceTexture st = preview.getSurfaceTexture();
            // Without this the TextureView buffer keeps its own size rather than the chosen
            // preview size.
            st.setDefaultBufferSize(prev.getWidth(), prev.getHeight());
            Surface surface = new Surface(st);

            OutputConfiguration previewCfg = new OutputConfiguration(surface);
            OutputConfiguration jpegCfg = new OutputConfiguration(reader.getSurface());
            // Each output is bound to the physical lens so frames come from that lens, not from
            // the logical camera's choice.
            if (cam.physicalId != null) {
                // Jedes Ziel an die physische Linse binden
                previewCfg.setPhysicalCameraId(cam.physicalId);
                jpegCfg.setPhysicalCameraId(cam.physicalId);
            }
            configs.add(previewCfg);
            configs.add(jpegCfg);
            if (streamSurface != null) {
                OutputConfiguration streamCfg = new OutputConfiguration(streamSurface);
                if (cam.physicalId != null) streamCfg.setPhysicalCameraId(cam.physicalId);
                configs.add(streamCfg);
            }

            // Standard-Messbereiche der Vorschau-Vorlage merken.
            previewBuilder = newRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(surface);
            defaultAfRegions = previewBuilder.get(CaptureRequest.CONTROL_AF_REGIONS);
            defaultAeRegions = previewBuilder.get(CaptureRequest.CONTROL_AE_REGIONS);
            // The stream target joins only the repeating preview request; stills go to the JPEG
            // reader alone.
            if (streamSurface != null) previewBuilder.addTarget(streamSurface);

            // Session callbacks are executed by posting them to the camera thread.
            Executor ex = bg::post;
            CameraCaptureSession.StateCallback cb = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession s) {
                    // The device may have been closed while configuring, in which case the session
                    // is not adopted.
                    if (device == null) return;
                    session = s;
                    updatePreview();
                    if (needsAfTrigger()) triggerAf();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession s) {
                    // When configuring fails with the stream output, the stream is switched off
                    // and stored as off, and the camera reopens without it on the UI thread, where
                    // closeCamera and openCamera are called elsewhere too.
                    if (streamOn) {
                        // Mit Stream-Ziel nicht konfigurierbar: Stream abschalten und
                        // die Kamera ohne ihn neu öffnen.
                        toast("Stream mit dieser Kamera nicht möglich – Stream aus.");
                        runOnUiThread(() -> {
                            streamOn = false;
                            prefs.edit().putBoolean("stream", false).apply();
                            stopStreamServer();
                            closeCamera();
                            openCamera();
                        });
                        return;
                    }
                    toast("Diese Kamera lässt sich so nicht konfigurieren – bitte andere wählen.");
                }
            };
            device.createCaptureSession(new SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR, configs, ex, cb));
        } catch (CameraAccessException | RuntimeException e) {
            toast("Sitzung fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * With a physical id the request may carry per-lens keys, which put() uses.
     */
    private CaptureRequest.Builder newRequest(int template) throws CameraAccessException {
        return cam.physicalId != null
                ? device.createCaptureRequest(template, Collections.singleton(cam.physicalId))
                : device.createCaptureRequest(template);
    }

    /** Setzt einen Wert; bei einer physischen Linse zusätzlich als physischen Schlüssel, sofern unterstützt. */
    private <T> void put(CaptureRequest.Builder b, CaptureRequest.Key<T> k, T v) {
        // Always sets the ordinary key; for a physical lens it also sets the per-lens key when the
        // logical camera lists it.
        b.set(k, v);
        if (cam.physicalId != null && physKeys.contains(k))
            b.setPhysicalCameraKey(k, v, cam.physicalId);
    }

    /** Überträgt Fokus, Messbereiche, Blitz und Zoom auf eine Anfrage. */
    private void applySettings(CaptureRequest.Builder b) {
        // Fills every setting the app controls, and is used both for the preview builder and for
        // the still request.
        put(b, CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        if (manualFocus) {
            // Manual focus turns AF off and sends the distance in diopters, where 0 means
            // infinity.
            put(b, CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            put(b, CaptureRequest.LENS_FOCUS_DISTANCE, focusDiopters);
        } else {
            put(b, CaptureRequest.CONTROL_AF_MODE, afMode);
        }

        // Das getippte Messrechteck gilt für Belichtung und Autofokus, sonst die
        // Standardbereiche der Vorlage.
        MeteringRectangle[] mr = meterRegions;
        // maxRegions(0) is the AE limit; regions are only sent when the camera supports at least
        // one.
        if (maxRegions(0) > 0) {
            MeteringRectangle[] ae = mr != null ? mr : defaultAeRegions;
            if (ae != null) put(b, CaptureRequest.CONTROL_AE_REGIONS, ae);
        }
        // AF regions are skipped in manual focus, where AF is off.
        if (maxRegions(2) > 0 && !manualFocus) {
            MeteringRectangle[] af = mr != null ? mr : defaultAfRegions;
            if (af != null) put(b, CaptureRequest.CONTROL_AF_REGIONS, af);
        }

        // Blitz „Ein“: die Belichtungsautomatik blitzt immer; „Dauerlicht“: Lampe an.
        int flash = cam.flash ? flashMode : FLASH_OFF;
        // On means AE_MODE_ON_ALWAYS_FLASH with FLASH_MODE_OFF, because the AE routine fires the
        // flash; torch keeps plain AE and sets FLASH_MODE_TORCH.
        if (flash == FLASH_ON) {
            put(b, CaptureRequest.CONTROL_AE_MODE,
                    CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
            put(b, CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        } else {
            put(b, CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            put(b, CaptureRequest.FLASH_MODE, flash == FLASH_TORCH
                    ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
        }

        if (useZoomRatio) {
            // The zoom ratio is set directly, not through put, and only on API 30 or later where
            // the key exists.
            if (Build.VERSION.SDK_INT >= 30) b.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom);
        } else {
            // A centred crop of the active array: 4000×3000 at zoom 2 gives 2000×1500 at offset
            // (1000, 750), which is Rect(1000, 750, 3000, 2250).
            Rect sensor = cam.chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (sensor != null) {
                int w = Math.round(sensor.width() / zoom);
                int h = Math.round(sensor.height() / zoom);
                int x = (sensor.width() - w) / 2;
                int y = (sensor.height() - h) / 2;
                put(b, CaptureRequest.SCALER_CROP_REGION, new Rect(x, y, x + w, y + h));
            }
        }
    }

    /** Ob der AF-Modus einen Auslöser braucht, um scharfzustellen. */
    private boolean needsAfTrigger() {
        // True only for AUTO and MACRO without manual focus; these modes scan only on an explicit
        // AF trigger.
        return !manualFocus && (afMode == CameraMetadata.CONTROL_AF_MODE_AUTO
                || afMode == CameraMetadata.CONTROL_AF_MODE_MACRO);
    }

    // — Ansicht und Aufnahme ————————————————————————————————————————————————————

    /** Setzt die wiederholte Vorschau-Anfrage mit den aktuellen Einstellungen neu. */
    private void updatePreview() {
        // Does nothing without a session, a builder or the camera thread; the work is posted so
        // previewBuilder is only touched on that thread.
        if (session == null || previewBuilder == null || bg == null) return;
        bg.post(() -> {
            CameraCaptureSession s = session;
            if (s == null) return;
            try {
                applySettings(previewBuilder);
                // Both triggers are reset to IDLE so the repeating request never restarts AF or
                // precapture on every frame.
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                // The repeating request reports to captureCallback, so every preview frame drives
                // the info text and the shutter states.
                s.setRepeatingRequest(previewBuilder.build(), captureCallback, bg);
            } catch (CameraAccessException | IllegalStateException e) {
                toast("Vorschau-Fehler: " + e.getMessage());
            }
        });
    }

    private void applyFocusChoice() {
        // MF becomes manualFocus with AF off; any other value is the AF mode itself.
        int m = focusChoices.get(focusChoice);
        manualFocus = m == MF;
        afMode = manualFocus ? CameraMetadata.CONTROL_AF_MODE_OFF : m;
        String name = "AF";
        // The label comes from the parallel name array; "AF" stays when the mode is not in
        // FOCUS_MODES.
        for (int i = 0; i < FOCUS_MODES.length; i++)
            if (FOCUS_MODES[i] == m) name = FOCUS_NAMES[i];
        focusModeButton.setText(name);
        // The slider responds only in manual focus.
        focusBar.setEnabled(manualFocus);
    }

    /** Höchstzahl der Messbereiche: kind 2 für den Autofokus, sonst für die Belichtung. */
    private int maxRegions(int kind) {
        // Returns 0 without a camera or a reported value; both callers treat 0 as no region
        // support.
        if (cam == null) return 0;
        Integer n = cam.chars.get(kind == 2 ? CameraCharacteristics.CONTROL_MAX_REGIONS_AF
                : CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        return n == null ? 0 : n;
    }

    /** Sensor-Ausrichtung in Grad, ersatzweise 90. */
    private int sensorOrientation() {
        // Used for JPEG orientation and for mapping screen taps.
        Integer so = cam == null ? null
                : cam.chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return so == null ? 90 : so;
    }

    /**
     * Rechnet einen Bildanteil in ein Messrechteck in Sensorkoordinaten um,
     * bezogen auf den sichtbaren Zuschnitt, und stellt dort scharf.
     */
    private void focusAtImage(float ix, float iy, int rotation) {
        // Has no effect in manual focus, where there is no AF to direct.
        if (cam == null || manualFocus) return;

        // Bildkoordinaten der Ansicht in Sensorkoordinaten drehen
        float px, py;
        // Rotates view fractions onto sensor axes. At 90 a tap at (0.25, 0.1) becomes px 0.1, py
        // 0.75; values other than 90, 180 and 270 are treated as 0.
        switch (rotation) {
            case 90:  px = iy;     py = 1 - ix; break;
            case 180: px = 1 - ix; py = 1 - iy; break;
            case 270: px = 1 - iy; py = ix; break;
            case 0:
            default:  px = ix;     py = iy;
        }

        Rect active = cam.chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Without an active array or any region support there is no rectangle to set, so only the
        // AF is restarted.
        if (active == null || (maxRegions(2) == 0 && maxRegions(0) == 0)) {
            triggerAf(); // ohne Messbereiche wenigstens den Autofokus neu anstoßen
            return;
        }

        // Sichtbarer, mittig liegender Zuschnitt innerhalb des aktiven Sensorbereichs
        float zr = Math.max(zoom, 1f);
        float cropW = active.width() / zr;
        float cropH = active.height() / zr;
        // Places the point inside the centred crop: active 4000×3000 at zoom 2 gives crop
        // 2000×1500, and a centre tap lands at (1000 + 1000, 750 + 750) = (2000, 1500).
        float x = (active.width() - cropW) / 2f + px * cropW;
        float y = (active.height() - cropH) / 2f + py * cropH;

        // Halbe Kantenlänge: 8 % der kürzeren Zuschnittseite
        float half = Math.min(cropW, cropH) * 0.08f;
        // Clamping keeps the rectangle inside the active array with a width and height of at least
        // 1 pixel, even for taps at the very edge.
        int l = clamp(Math.round(x - half), 0, active.width() - 2);
        int t = clamp(Math.round(y - half), 0, active.height() - 2);
        int r = clamp(Math.round(x + half), l + 1, active.width() - 1);
        int b = clamp(Math.round(y + half), t + 1, active.height() - 1);

        // Weight 999 lies within the metering weight range of 0 to 1000; the same rectangle then
        // serves AE and AF.
        meterRegions = new MeteringRectangle[]{new MeteringRectangle(l, t, r - l, b - t, 999)};
        // All three calls post tasks to the camera thread, so the cancel, the new regions and the
        // new AF start run there in exactly this order.
        cancelAf();      // laufenden AF abbrechen
        updatePreview(); // Belichtungs- und Autofokusbereich übernehmen
        triggerAf();     // dort neu scharfstellen
    }

    /**
     * Limits v to lo through hi; if lo exceeds hi, lo wins.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Grundeinstellung: Messbereiche wieder für das ganze Bild. */
    private void focusReset() {
        // Clears the rectangle so applySettings falls back to the template regions, then restarts
        // the AF the same way a focus mode change does.
        meterRegions = null;
        cancelAf();
        updatePreview();
        if (needsAfTrigger()) triggerAf();
        toast("Fokus: ganzes Bild");
    }

    /** Bricht einen laufenden Autofokus-Lauf ab. */
    private void cancelAf() {
        // Does nothing in manual focus or without a session, and the posted task skips while a
        // shutter sequence is running so it does not disturb that sequence.
        if (manualFocus || session == null || bg == null) return;
        bg.post(() -> {
            CameraCaptureSession s = session; // kann der UI-Faden inzwischen schließen
            if (s == null || state != STATE_PREVIEW) return;
            try {
                // A single capture carrying CANCEL without a callback, so process never sees it;
                // the builder returns to IDLE afterward.
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                s.capture(previewBuilder.build(), null, bg);
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            } catch (CameraAccessException | IllegalStateException ignored) { }
        });
    }

    /** Lässt den Autofokus nochmals laufen, ohne die Vorschau zu unterbrechen. */
    private void triggerAf() {
        // Also refuses with AF OFF, where a trigger would have no effect.
        if (manualFocus || afMode == CameraMetadata.CONTROL_AF_MODE_OFF
                || session == null || bg == null) return;
        bg.post(() -> {
            CameraCaptureSession s = session;
            if (s == null || state != STATE_PREVIEW) return;
            try {
                // Two single captures queued in order, the cancel ending any running or locked
                // scan before the start begins a new one.
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                s.capture(previewBuilder.build(), null, bg); // erst abbrechen, dann neu starten
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_START);
                s.capture(previewBuilder.build(), null, bg);
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            } catch (CameraAccessException | IllegalStateException e) {
                toast("AF-Fehler: " + e.getMessage());
            }
        });
    }

    private void takePicture() {
        // The sequence runs on the camera thread, and a shutter press is ignored while one is
        // already running.
        if (session == null || bg == null) return;
        bg.post(() -> {
            CameraCaptureSession s = session;
            if (s == null || state != STATE_PREVIEW) return;
            try {
                // For AUTO and MACRO an AF START is sent with captureCallback attached, so process
                // can recognise the result that carries the trigger. The state is set before the
                // capture so that result is handled in WAIT_AF.
                if (needsAfTrigger()) {
                    previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                            CameraMetadata.CONTROL_AF_TRIGGER_START);
                    setState(STATE_WAIT_AF);
                    afStarted = false;
                    s.capture(previewBuilder.build(), captureCallback, bg);
                    previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                            CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                } else {
                    // Continuous AF, manual and fixed focus skip the AF lock and go straight to
                    // the flash stage.
                    startFlashStage();
                }
            } catch (CameraAccessException | IllegalStateException e) {
                toast("Aufnahme-Fehler: " + e.getMessage());
                setState(STATE_PREVIEW);
            }
        });
    }

    /** Startet bei eingeschaltetem Blitz die Belichtungs-Vormessung, sonst gleich die Aufnahme. */
    private void startFlashStage() throws CameraAccessException {
        // Precapture is only needed with the flash on; its START result is tagged so process can
        // tell it apart from older frames.
        if (cam.flash && flashMode == FLASH_ON) {
            previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            setState(STATE_WAIT_PRECAPTURE);
            session.capture(previewBuilder.build(), captureCallback, bg);
            previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } else {
            captureStill();
        }
    }

    /** Nimmt das Standbild auf und gibt danach den Fokus wieder frei. */
    private void captureStill() throws CameraAccessException {
        // CAPTURING has no case in process, so preview results stop driving the sequence until
        // unlock.
        setState(STATE_CAPTURING);
        // A separate still builder, so previewBuilder keeps its preview settings and trigger
        // state.
        CaptureRequest.Builder b = newRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        b.addTarget(reader.getSurface());
        applySettings(b);
        // Sensor plus device rotation, for example 90 + 90 = 180.
        b.set(CaptureRequest.JPEG_ORIENTATION, (sensorOrientation() + deviceDegrees) % 360);
        b.set(CaptureRequest.JPEG_QUALITY, (byte) 95);

        // This callback only ends the sequence; the JPEG itself reaches saveImage through the
        // reader.
        session.capture(b.build(), new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r,
                                           TotalCaptureResult result) {
                unlock();
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r,
                                        CaptureFailure f) {
                toast("Aufnahme fehlgeschlagen");
                unlock();
            }
        }, bg);
    }

    /**
     * Releases the AF lock that the shutter left in AUTO and MACRO, returns to preview and resends
     * the repeating request. It runs after both successful and failed stills.
     */
    private void unlock() {
        try {
            CameraCaptureSession s = session;
            if (s != null && needsAfTrigger()) {
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                s.capture(previewBuilder.build(), null, bg);
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            }
        } catch (CameraAccessException | IllegalStateException ignored) { }
        setState(STATE_PREVIEW);
        updatePreview();
    }

    /**
     * Each new state restarts the timeout count.
     */
    private void setState(int s) {
        state = s;
        stateFrames = 0;
    }

    /** Einzelbildweiche des Auslöseablaufs. */
    private void process(CaptureResult result) throws CameraAccessException {
        // Every repeating and shutter result counts toward the timeout. At 30 frames per second
        // the 45-frame limit is about 1.5 s.
        stateFrames++;
        boolean timeout = stateFrames > STATE_TIMEOUT_FRAMES;
        Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
        Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);

        switch (state) {
            case STATE_WAIT_AF:
                // Gesperrt zählt erst ab dem Ergebnis der AF-Anfrage selbst; Vorschaubilder
                // davor zeigen noch die Sperre eines früheren Laufs.
                Integer trigger = result.getRequest().get(CaptureRequest.CONTROL_AF_TRIGGER);
                // afStarted stays true for the rest of this wait once the START request's own
                // result has arrived.
                if (trigger != null && trigger == CameraMetadata.CONTROL_AF_TRIGGER_START) afStarted = true;
                // Moves on when the wait times out, when no AF state is reported, or when AF is
                // locked after the START result, whether sharp or not.
                if (timeout || af == null
                        || afStarted && (af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                        || af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                    startFlashStage();
                }
                break;

            case STATE_WAIT_PRECAPTURE:
                // Fertig gemessen zählt erst ab dem Ergebnis der Vormess-Anfrage selbst;
                // Vorschaubilder davor zeigen noch die alte Belichtung.
                Integer pre = result.getRequest().get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
                boolean triggered = pre != null
                        && pre == CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START;
                // Moves to the next wait once AE reports precapture running, reports no state, or,
                // on the trigger's own result, is already converged or wants flash. If none of
                // this happens in time, the still is taken directly.
                if (ae == null
                        || ae == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                        || triggered && (ae == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                        || ae == CaptureResult.CONTROL_AE_STATE_CONVERGED)) {
                    setState(STATE_WAIT_NON_PRECAPTURE);
                } else if (timeout) {
                    captureStill();
                }
                break;

            case STATE_WAIT_NON_PRECAPTURE:
                // Takes the still once AE has left PRECAPTURE, reports no state, or the wait has
                // timed out.
                if (timeout || ae == null
                        || ae != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    captureStill();
                }
                break;
        }
    }

    /** Zeigt Fokusabstand, Zoom und AF-Zustand höchstens etwa 3× in der Sekunde. */
    private void showFocus(CaptureResult r) {
        // Runs on the camera thread for every result, but only about every 300 ms does it build
        // the text.
        long now = SystemClock.uptimeMillis();
        if (now - lastInfoUpdate < 300 || cam == null) return;
        lastInfoUpdate = now;
        Float d = r.get(CaptureResult.LENS_FOCUS_DISTANCE);
        // Focus distance is in diopters: 4 gives 100 / 4 = 25 cm, 0 is shown as infinity, and a
        // missing value leaves the line off.
        String s = d == null ? "" : d > 0
                ? String.format(Locale.GERMAN, "\nFokus ≈ %.1f cm · Zoom %.1f×",
                100f / d, zoom)
                : String.format(Locale.GERMAN, "\nFokus ∞ · Zoom %.1f×", zoom);
        Integer af = r.get(CaptureResult.CONTROL_AF_STATE);
        // The AF status is omitted in manual focus; states without a case, such as inactive, add
        // nothing.
        if (af != null && !manualFocus) {
            switch (af) {
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED: s += " · scharf (gesperrt)"; break;
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED: s += " · unscharf"; break;
                case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN: s += " · stellt scharf…"; break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED: s += " · scharf"; break;
            }
        }
        if (meterRegions != null) s += " · Messpunkt";
        String line = (camIndex + 1) + "/" + cams.size() + ": " + cam.label() + s;
        // The text is built here and posted, because views may only be changed on the UI thread.
        runOnUiThread(() -> info.setText(line));
    }

    /** Schreibt das JPEG unter Pictures/Makro und meldet den Dateinamen. */
    private void saveImage(ImageReader r) {
        // Runs on the camera thread; try-with-resources returns the image to the reader even when
        // saving fails.
        try (Image image = r.acquireNextImage()) {
            if (image == null) return;
            // A JPEG arrives as the compressed bytes in the first plane.
            ByteBuffer buf = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buf.remaining()];
            buf.get(bytes);
            // The name has one-second resolution, from the pattern yyyyMMdd_HHmmss.
            String name = "MAKRO_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                    + ".jpg";
            ContentResolver cr = getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Makro");
            // IS_PENDING keeps the new entry hidden from other apps until the bytes are written;
            // it is set back to 0 below.
            cv.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // A null URI or stream is turned into an exception so the same catch reports it.
            if (uri == null) throw new IllegalStateException("MediaStore lieferte keine URI");
            try (OutputStream os = cr.openOutputStream(uri)) {
                if (os == null) throw new IllegalStateException("Ausgabedatei nicht beschreibbar");
                os.write(bytes);
            }
            cv.clear();
            cv.put(MediaStore.Images.Media.IS_PENDING, 0);
            cr.update(uri, cv, null, null);
            toast("Gespeichert: Pictures/Makro/" + name);
        } catch (Exception e) {
            toast("Speichern fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Callable from any thread; the toast is always shown on the UI thread.
     */
    private void toast(String text) {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }
}
