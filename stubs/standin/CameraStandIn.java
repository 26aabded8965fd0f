/*
 * Camera stand-in, not the real device: Robolectric shadows that play the
 * camera hardware for MainActivity's own camera2 code. They register four
 * cameras (a logical back camera with a hidden macro lens, a front camera, a
 * fixed-focus back camera), answer capture requests with results computed from
 * them and deliver JPEG and YUV_420_888 images to the app's ImageReaders. The
 * YuvImage shadow stands in for the platform's JPEG encoder.
 */
package standin;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public final class CameraStandIn {

    /** Distance of the subject the autofocus finds, in diopters (12.5 cm). */
    static final float SUBJECT_DIOPTERS = 8f;

    /** Last repeating request and every single capture of the running sessions. */
    public static volatile CaptureRequest repeating;
    public static final List<CaptureRequest> captures = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Result of the last still (a request with a JPEG quality). */
    public static volatile CaptureResult still;

    private static final Map<Surface, ImageReader> readers = new ConcurrentHashMap<>();

    private CameraStandIn() { }

    /** Registers the cameras with the CameraManager; withBack false leaves only the front camera. */
    public static void install(boolean withBack) {
        Manager cm = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(CameraManager.class));
        Manager.hidden.clear();
        captures.clear();
        repeating = null;
        still = null;
        int[] allAf = {CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_MACRO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE};
        if (withBack) {
            CameraCharacteristics main = camera(CameraMetadata.LENS_FACING_BACK, 10f, 4.7f, true,
                    allAf, true);
            set(main, CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(0.6f, 10f));
            set(main, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                    CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                    CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA});
            set(main, CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, "2\0".getBytes());
            ((Characteristics) Shadow.extract(main)).physicalKeys.add(CaptureRequest.LENS_FOCUS_DISTANCE);
            cm.addCamera("0", main);
            // Macro lens: only reachable through the logical camera 0.
            CameraCharacteristics macro = camera(CameraMetadata.LENS_FACING_BACK, 20f, 2.2f, false,
                    new int[]{CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                            CameraMetadata.CONTROL_AF_MODE_MACRO}, true);
            set(macro, CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
            Manager.hidden.put("2", macro);
        }
        cm.addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT, 0f, 3f, false, null, false));
        if (withBack) {
            CameraCharacteristics fixed = camera(CameraMetadata.LENS_FACING_BACK, 0f, 9f, false,
                    new int[]{CameraMetadata.CONTROL_AF_MODE_OFF}, false);
            set(fixed, CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 2f);
            set(fixed, CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
            cm.addCamera("3", fixed);
        }
    }

    private static CameraCharacteristics camera(int facing, float minFocus, float focal,
                                                boolean flash, int[] afModes, boolean manual) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        set(c, CameraCharacteristics.LENS_FACING, facing);
        set(c, CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocus);
        set(c, CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focal});
        set(c, CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        if (afModes != null) set(c, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, afModes);
        if (manual) set(c, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        set(c, CameraCharacteristics.SENSOR_ORIENTATION, 90);
        set(c, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        set(c, CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        set(c, CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        // HAL formats: 0x21 BLOB (JPEG), 0x22 for a SurfaceTexture, 0x23 YUV_420_888
        StreamConfiguration[] sc = {
                new StreamConfiguration(0x21, 640, 480, false),
                new StreamConfiguration(0x21, 320, 240, false),
                new StreamConfiguration(0x22, 640, 480, false),
                new StreamConfiguration(0x23, 320, 240, false)};
        StreamConfigurationDuration[] none = {};
        set(c, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                sc, none, none, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, false));
        return c;
    }

    private static <T> void set(CameraCharacteristics c, CameraCharacteristics.Key<T> k, T v) {
        ((ShadowCameraCharacteristics) Shadow.extract(c)).set(k, v);
    }

    /** Lists the cameras, plus the physical lenses that the id list leaves out. */
    @Implements(CameraManager.class)
    public static class Manager extends ShadowCameraManager {
        static final Map<String, CameraCharacteristics> hidden = new HashMap<>();

        @Implementation
        @Override
        protected CameraCharacteristics getCameraCharacteristics(String id) {
            CameraCharacteristics c = hidden.get(id);
            return c != null ? c : super.getCameraCharacteristics(id);
        }
    }

    /** Request keys: none listed, so manual focus follows the MANUAL_SENSOR capability. */
    @Implements(CameraCharacteristics.class)
    public static class Characteristics extends ShadowCameraCharacteristics {
        final List<CaptureRequest.Key<?>> physicalKeys = new ArrayList<>();

        @Implementation
        protected List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
            // Always empty, where the platform lists the request keys the device supports.
            return new ArrayList<>();
        }

        @Implementation
        protected List<CaptureRequest.Key<?>> getAvailablePhysicalCameraRequestKeys() {
            return physicalKeys;
        }
    }

    /** Templates metering the whole picture, as a device's do; also for a physical lens of a logical camera. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @RealObject CameraDeviceImpl device;

        @Implementation
        @Override
        protected CaptureRequest.Builder createCaptureRequest(int template) {
            return whole(super.createCaptureRequest(template));
        }

        @Implementation
        protected CaptureRequest.Builder createCaptureRequest(int template, Set<String> physicalIds) {
            // Ignores template: the builder starts from empty metadata, so none of the template's
            // defaults are set apart from the whole-picture regions that whole adds. The platform
            // fills in the template's defaults.
            return whole(new CaptureRequest.Builder(new CameraMetadataNative(), false, -1,
                    device.getId(), physicalIds));
        }

        private static CaptureRequest.Builder whole(CaptureRequest.Builder b) {
            MeteringRectangle[] all = {new MeteringRectangle(0, 0, 0, 0, 0)};
            b.set(CaptureRequest.CONTROL_AF_REGIONS, all);
            b.set(CaptureRequest.CONTROL_AE_REGIONS, all);
            return b;
        }
    }

    /**
     * The sensor: answers captures first, else the repeating request, about 30 times a second.
     * Two repeating frames are in flight when a capture comes, and their results arrive before its
     * own; an autofocus run scans and the precapture metering runs for five frames.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject CameraCaptureSessionImpl session;
        private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        private volatile Object[] repeat;
        private volatile boolean closed;
        private Thread sensor;
        private int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        private int aeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
        private int afScanLeft, precaptureLeft;
        private int frame;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest r, CameraCaptureSession.CaptureCallback cb,
                                          Handler h) {
            // Always returns 1, whereas the platform returns a new sequence id for every repeating
            // or single capture call.
            repeating = r;
            repeat = new Object[]{r, cb, h};
            run();
            return 1;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, Handler h) {
            captures.add(r);
            queue.add(new Object[]{r, cb, h});
            run();
            return 1;
        }

        @Implementation
        @Override
        protected void close() {
            // Only stops the sensor thread. The platform's close also reports onClosed to the
            // session's state callback, which this stub never calls.
            closed = true;
        }

        private synchronized void run() {
            if (sensor != null) return;
            sensor = new Thread(() -> {
                while (!closed) {
                    Object[] job;
                    try {
                        job = queue.poll(33, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (int i = 0; job != null && repeat != null && i < 2 && !closed; i++)
                        answer((CaptureRequest) repeat[0],
                                (CameraCaptureSession.CaptureCallback) repeat[1], (Handler) repeat[2]);
                    if (job == null) job = repeat;
                    if (job != null && !closed) answer((CaptureRequest) job[0],
                            (CameraCaptureSession.CaptureCallback) job[1], (Handler) job[2]);
                }
            }, "camera-stand-in");
            sensor.setDaemon(true);
            sensor.start();
        }

        private void answer(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, Handler h) {
            Integer mode = r.get(CaptureRequest.CONTROL_AF_MODE);
            Integer trigger = r.get(CaptureRequest.CONTROL_AF_TRIGGER);
            int af = mode == null ? CameraMetadata.CONTROL_AF_MODE_OFF : mode;
            if (af == CameraMetadata.CONTROL_AF_MODE_OFF) {
                afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
                afScanLeft = 0;
            } else if (trigger != null && trigger == CameraMetadata.CONTROL_AF_TRIGGER_START) {
                afState = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
                afScanLeft = 5;
            } else if (trigger != null && trigger == CameraMetadata.CONTROL_AF_TRIGGER_CANCEL) {
                afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
                afScanLeft = 0;
            } else if (afScanLeft > 0) {
                if (--afScanLeft == 0) afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            } else if (af == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    && afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
            }
            Integer pre = r.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
            Integer aeMode = r.get(CaptureRequest.CONTROL_AE_MODE);
            if (pre != null && pre == CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START) precaptureLeft = 5;
            if (precaptureLeft > 0) {
                precaptureLeft--;
                aeState = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
            } else {
                aeState = aeMode != null && aeMode == CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                        ? CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                        : CaptureResult.CONTROL_AE_STATE_CONVERGED;
            }
            Float lens = r.get(CaptureRequest.LENS_FOCUS_DISTANCE);
            if (af != CameraMetadata.CONTROL_AF_MODE_OFF) lens = SUBJECT_DIOPTERS;

            TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
            ReflectionHelpers.setField(result, "mRequest", r);
            ShadowTotalCaptureResult sr = Shadow.extract(result);
            sr.set(CaptureResult.CONTROL_AF_STATE, afState);
            sr.set(CaptureResult.CONTROL_AE_STATE, aeState);
            sr.set(CaptureResult.LENS_FOCUS_DISTANCE, lens == null ? 0f : lens);
            if (r.get(CaptureRequest.JPEG_QUALITY) != null) still = result;

            frame++;
            for (Surface s : r.getTargets()) {
                ImageReader reader = readers.get(s);
                if (reader != null) ((Reader) Shadow.extract(reader)).deliver(frame);
            }
            // Only onCaptureCompleted is sent, whereas the platform also calls onCaptureStarted
            // for each frame. A null handler runs the callback on the sensor thread here, where
            // the platform would use the calling thread's looper.
            if (cb == null) return;
            Runnable done = () -> cb.onCaptureCompleted(session, r, result);
            if (h == null) done.run(); else h.post(done);
        }
    }

    /** Holds the frames of the sensor until the app takes them. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject ImageReader reader;
        private final LinkedBlockingDeque<Image> images = new LinkedBlockingDeque<>();

        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            Surface s = super.nativeGetSurface();
            readers.put(s, reader);
            return s;
        }

        @Implementation
        protected Image acquireNextImage() {
            return images.poll();
        }

        @Implementation
        protected Image acquireLatestImage() {
            Image last = null;
            for (Image i; (i = images.poll()) != null; ) last = i;
            return last;
        }

        @Implementation
        @Override
        protected void close() {
            readers.values().remove(reader);
            images.clear();
            super.close();
        }

        void deliver(int frame) {
            int w = reader.getWidth(), h = reader.getHeight();
            if (images.size() >= reader.getMaxImages()) return; // app too slow: frame dropped
            if (reader.getImageFormat() == ImageFormat.JPEG) {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8);
                images.add(new Frame(ImageFormat.JPEG, w, h, encode(img, 95)));
            } else {
                byte[] yuv = new byte[w * h * 3 / 2];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) yuv[y * w + x] = (byte) (x + y + frame);
                java.util.Arrays.fill(yuv, w * h, yuv.length, (byte) 128);
                images.add(new Frame(ImageFormat.YUV_420_888, w, h, yuv));
            }
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(reader)));
        }
    }

    /** One image: a JPEG in one plane, or planar YUV 4:2:0 in three. */
    public static final class Frame extends Image {
        private final int format, width, height;
        private final Plane[] planes;

        public Frame(int format, int width, int height, byte[] data) {
            this.format = format;
            this.width = width;
            this.height = height;
            if (format == ImageFormat.JPEG) {
                planes = new Plane[]{plane(data, 0, data.length, 0, 0)};
            } else {
                int y = width * height, c = y / 4;
                planes = new Plane[]{plane(data, 0, y, width, 1),
                        plane(data, y, c, width / 2, 1), plane(data, y + c, c, width / 2, 1)};
            }
        }

        private static Plane plane(byte[] data, int off, int len, int row, int pixel) {
            return new Plane() {
                @Override public int getRowStride() { return row; }
                @Override public int getPixelStride() { return pixel; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data, off, len).slice(); }
            };
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * Timestamp, transform and scaling mode are fixed at 0, and close releases nothing, unlike
         * images delivered by the platform.
         */
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }

    /** The platform's JPEG encoder for NV21 images. */
    @Implements(YuvImage.class)
    public static class Jpeg {
        @RealObject YuvImage yuv;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
            // Reads the data as tightly packed NV21 with rows of width w, ignoring the image's
            // format and strides. The platform encoder honours getStrides and also accepts YUY2.
            byte[] d = yuv.getYuvData();
            int w = yuv.getWidth(), h = yuv.getHeight();
            BufferedImage img = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_RGB);
            for (int y = r.top; y < r.bottom; y++) {
                for (int x = r.left; x < r.right; x++) {
                    int c = w * h + y / 2 * w + (x & ~1);
                    float l = d[y * w + x] & 255, v = (d[c] & 255) - 128, u = (d[c + 1] & 255) - 128;
                    img.setRGB(x - r.left, y - r.top, clamp(l + 1.402f * v) << 16
                            | clamp(l - 0.344f * u - 0.714f * v) << 8 | clamp(l + 1.772f * u));
                }
            }
            try {
                out.write(encode(img, quality));
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        private static int clamp(float v) {
            return Math.max(0, Math.min(255, Math.round(v)));
        }
    }

    static byte[] encode(BufferedImage img, int quality) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam p = writer.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(quality / 100f);
            try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(img, null, null), p);
            }
            writer.dispose();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
