/*
 * Runs a foreground service with two jobs. First, a MediaStore observer on a background
 * HandlerThread picks up each new, fully written image whose name or folder mentions "screenshot"
 * or "captura". It reads the bytes and sends them over the channel from preferences: an HTTP POST
 * to a LAN receiver (found by UDP when no host is set), an RFCOMM socket to a bonded Bluetooth
 * device offering BtLink.SERVICE_UUID, or a direct call to the in-process LocalListener. Second,
 * once a MediaProjection grant arrives with BUBBLE_ON, it shows a floating Bubble. The bubble's
 * menu captures the screen once through a VirtualDisplay and ImageReader and hands the JPEG to the
 * LocalListener. Static volatile fields publish status and counters, and the page's progress comes
 * back through progress.
 */
package com.brarevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Emisor: detecta cada captura de pantalla nueva y la envía por Wi-Fi, por Bluetooth o a la
 * página de esta misma app ("local"). También lleva la burbuja de captura sobre otras apps.
 */
public class ShotSenderService extends Service {
    /**
     * inApp is false for channel sends. Bubble captures pass the flag chosen by the menu action.
     */
    interface LocalListener { void onShot(byte[] bytes, boolean inApp); }

    interface ActionListener { void onAction(String action); }

    static volatile boolean running;
    static volatile ShotSenderService instance;
    /**
     * Human-readable outcome of the latest step. Both the worker thread and the main thread
     * overwrite it.
     */
    static volatile String status = "Detenido";
    /**
     * An empty host makes the next Wi-Fi send run discovery. A plain start reloads it from
     * preferences.
     */
    static volatile String host = "";
    /**
     * Incremented only after a send succeeds.
     */
    static volatile int sent;
    static volatile long lastSentAt;
    /**
     * Counts screenshots that pass the name filter, whether or not reading and sending later
     * succeed.
     */
    static volatile int detected;
    static volatile long lastDetectedAt;
    /**
     * "local" and "bt" pick those channels; any other value falls through to Wi-Fi.
     */
    static volatile String channel = "wifi";
    /**
     * ShortcutService.update reads this to decide whether its own button is needed.
     */
    static volatile boolean bubbleOn;
    static volatile String btState = "";
    /**
     * While this is null, the maps menu action shows a hint instead of opening a link.
     */
    static volatile String lastMapsUrl;
    static volatile LocalListener localListener;
    /**
     * Receives every bubble menu action before the action is handled here.
     */
    static volatile ActionListener actionListener;

    private static final int NOTIFICATION_ID = 4101;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private HandlerThread worker;
    private Handler work;
    private ContentObserver observer;
    /**
     * Sent as the X-Pin header, appended to the UDP query, and written in the Bluetooth header
     * line.
     */
    private String pin = "";
    /**
     * Replaced by the port a receiver reports during discovery. A plain start resets it to the
     * default.
     */
    private int port = LanReceiver.HTTP_PORT;
    /**
     * The highest MediaStore image id already examined. Images with this id or lower are ignored.
     */
    private long lastImageId = -1;
    /**
     * Kept so RESEND can send the latest screenshot again; null until one has been read.
     */
    private byte[] lastBytes;
    private String lastMime = "image/jpeg";

    private MediaProjection projection;
    private Bubble bubble;
    /**
     * True after the pause action released the projection. The next pause tap asks for consent
     * again.
     */
    private boolean paused;
    private byte[] lastCapture;
    private boolean lastCaptureInApp;
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending re-show before another
     * one is scheduled.
     */
    private final Runnable unhide = () -> { if (bubble != null) bubble.setVisible(true); };

    @Override
    public void onCreate() {
        super.onCreate();
        // Observer callbacks and network sends run on this thread, keeping disk and network I/O
        // off the main thread and handling one image at a time.
        worker = new HandlerThread("lomas-send");
        worker.start();
        work = new Handler(worker.getLooper());
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("lomas_sender", "Envío de capturas",
                NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, "lomas_sender")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Enviando capturas")
                .setContentText("Cada captura de pantalla nueva se envía sola")
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        startForeground(NOTIFICATION_ID, n);
        running = true;
        instance = this;
        // Passing the work handler delivers onChange on the worker thread, so checkNewest and its
        // send never overlap with one another.
        observer = new ContentObserver(work) {
            @Override
            public void onChange(boolean selfChange) {
                checkNewest();
            }
        };
        // notifyForDescendants is true, so changes to individual image URIs under the collection
        // also trigger onChange.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true, observer);
        // las capturas que ya existían no se envían
        lastImageId = newestImageId();
        status = "Esperando capturas";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which is handled like a plain start.
        String action = intent == null ? null : intent.getAction();
        // A start without an action reloads the settings from preferences, so starting the service
        // again after a settings change applies it.
        if (action == null) {
            SharedPreferences p = getSharedPreferences("lomas_sender", Context.MODE_PRIVATE);
            pin = p.getString("pin", "");
            host = p.getString("host", "");
            channel = p.getString("channel", "wifi");
            port = LanReceiver.HTTP_PORT;
            btState = BtLink.state(this);
            return START_STICKY;
        }
        switch (action) {
            case "com.brarevik.app.TEST":
                // TEST is posted to the worker so the network call stays off the main thread. Its
                // test flag adds X-Test on Wi-Fi and a 1 in the Bluetooth header.
                work.post(() -> send(testImage(), "image/jpeg", true));
                break;
            case "com.brarevik.app.RESEND":
                // RESEND runs on the same worker thread that writes lastBytes, so it sees the
                // latest screenshot.
                work.post(() -> {
                    if (lastBytes == null) status = "Todavía no hay una captura para reenviar";
                    else send(lastBytes, lastMime, false);
                });
                break;
            case "com.brarevik.app.BUBBLE_ON":
                // The extras carry the screen-capture consent result code and data intent that
                // getMediaProjection needs.
                bubbleOn(intent.getIntExtra("code", 0), intent.getParcelableExtra("data"));
                break;
            case "com.brarevik.app.BUBBLE_OFF":
                bubbleOff();
                break;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        instance = null;
        // The observer is unregistered first, so no new checkNewest is queued while the service
        // shuts down.
        getContentResolver().unregisterContentObserver(observer);
        bubbleOff();
        // quitSafely still runs messages already due, such as a queued send, before the thread
        // stops.
        worker.quitSafely();
        status = "Detenido";
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ------------------------------------------------------------------ capturas nuevas
    private long newestImageId() {
        // Sorting ids in descending order puts the newest image in the first row.
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Images.Media._ID }, null, null,
                MediaStore.Images.Media._ID + " DESC")) {
            // Returns -1 when there is no cursor or no image at all.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private void checkNewest() {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        long id;
        String mime;
        // IS_PENDING=0 skips files that are still being written, so half-written screenshots are
        // not read.
        try (Cursor c = getContentResolver().query(images, new String[]{ MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH,
                        MediaStore.Images.Media.MIME_TYPE },
                MediaStore.MediaColumns.IS_PENDING + "=0", null, MediaStore.Images.Media._ID + " DESC")) {
            // Only the newest row is examined. Repeated onChange calls for an image already
            // handled return here without sending it again.
            if (c == null || !c.moveToFirst() || c.getLong(0) <= lastImageId) return;
            id = c.getLong(0);
            // The id is recorded before the name filter, so a non-screenshot image is not examined
            // again on every later change.
            lastImageId = id;
            // The display name and relative path are lowercased with Locale.ROOT. For example,
            // "Screenshot_1.png Pictures/Screenshots/" contains "screenshot" and passes the
            // filter.
            String where = (c.getString(1) + " " + c.getString(2)).toLowerCase(Locale.ROOT);
            if (!where.contains("screenshot") && !where.contains("captura")) return;
            // Falls back to image/png when MediaStore reports no MIME type.
            mime = c.getString(3) == null ? "image/png" : c.getString(3);
        } catch (Exception e) {
            return;
        }
        detected++;
        lastDetectedAt = System.currentTimeMillis();
        try (InputStream in = getContentResolver().openInputStream(ContentUris.withAppendedId(images, id))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // lastBytes and lastMime are replaced only after a complete read, so a failed read
            // keeps the previous screenshot for RESEND.
            lastBytes = out.toByteArray();
            lastMime = mime;
        } catch (Exception e) {
            status = "No se pudo leer la captura: " + e.getMessage();
            return;
        }
        send(lastBytes, lastMime, false);
    }

    /**
     * Builds a 64×64 single-colour JPEG at quality 80, giving a small payload that tests the
     * channel without a real screenshot.
     */
    private static byte[] testImage() {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFF7A1A);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ envío
    private void send(byte[] data, String mime, boolean test) {
        String what = test ? "Prueba" : "Captura";
        boolean ok;
        switch (channel) {
            case "local": {
                LocalListener l = localListener;
                // Succeeds only when a listener is registered; the image arrives with inApp false.
                ok = l != null;
                if (l != null) l.onShot(data, false);
                else status = "La app no está abierta";
                break;
            }
            case "bt":
                ok = sendBt(data, test);
                break;
            default:
                ok = sendWifi(data, mime, test);
        }
        // Only a success updates the counters and status. On failure the status keeps the message
        // the channel method set.
        if (ok) {
            sent++;
            lastSentAt = System.currentTimeMillis();
            // The result reads, for example, "Prueba enviada 09:30:00".
            status = what + " enviada "
                    + new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(lastSentAt));
        }
    }

    private boolean sendWifi(byte[] data, String mime, boolean test) {
        // discover fills in host and port when it succeeds. When it fails, nothing is sent.
        if (host.isEmpty() && !discover()) {
            status = "No se encontró la receptora con ese código";
            return false;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port + "/shot")
                    .openConnection();
            // Waits up to 5 s to connect and 10 s for the response.
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Fixed-length streaming sends Content-Length equal to data.length and streams the
            // body without buffering it again.
            c.setFixedLengthStreamingMode(data.length);
            c.setRequestProperty("X-Pin", pin);
            c.setRequestProperty("Content-Type", mime);
            if (test) c.setRequestProperty("X-Test", "1");
            try (OutputStream out = c.getOutputStream()) { out.write(data); }
            int code = c.getResponseCode();
            c.disconnect();
            // 200 means accepted, and 403 is reported as a rejected code. Any other status is
            // shown with its number.
            if (code == 200) return true;
            status = code == 403 ? "La receptora rechazó el código" : "La receptora respondió " + code;
        } catch (Exception e) {
            // Any I/O failure, timeout included, ends up here.
            status = "Sin conexión con " + host + ": " + e.getMessage();
            // una receptora encontrada sola se vuelve a buscar la próxima vez
            if (getSharedPreferences("lomas_sender", Context.MODE_PRIVATE).getString("host", "").isEmpty()) host = "";
        }
        return false;
    }

    /** Busca la receptora: pregunta "LOMAS?pin" por difusión y, si nadie responde, escucha su anuncio. */
    private boolean discover() {
        // First phase: broadcast a "LOMAS?" query followed by the pin and wait 1.5 s for a single
        // reply.
        try (DatagramSocket s = new DatagramSocket()) {
            s.setBroadcast(true);
            s.setSoTimeout(1500);
            byte[] q = ("LOMAS?" + pin).getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(q, q.length, LanReceiver.broadcast(), LanReceiver.UDP_PORT));
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            s.receive(p);
            // A reply of "LOMAS!8080" sets port 8080 and takes the host from the sender's address.
            // substring(6) removes the six-character prefix.
            String r = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
            if (r.startsWith("LOMAS!")) {
                port = Integer.parseInt(r.substring(6));
                host = p.getAddress().getHostAddress();
                return true;
            }
        } catch (Exception ignored) { }
        // Second phase: listen for a receiver's beacon. The socket is created unbound so
        // SO_REUSEADDR can be set before bind, which lets it share BEACON_PORT.
        try (DatagramSocket s = new DatagramSocket(null)) {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(LanReceiver.BEACON_PORT));
            s.setSoTimeout(3000);
            // Listens for up to 3 s in total and skips packets that do not match. A receive that
            // times out throws, which leaves the loop through the catch. For example, "LOMAS@8080"
            // splits into "LOMAS" and "8080".
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                DatagramPacket p = new DatagramPacket(new byte[64], 64);
                s.receive(p);
                String[] parts = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)
                        .trim().split("@");
                if (parts.length == 2 && parts[0].equals("LOMAS")) {
                    port = Integer.parseInt(parts[1]);
                    host = p.getAddress().getHostAddress();
                    return true;
                }
            }
        } catch (Exception ignored) { }
        return false;
    }

    private boolean sendBt(byte[] data, boolean test) {
        // The Bluetooth state is checked again on every send, and anything but "ok" becomes the
        // status.
        btState = BtLink.state(this);
        if (!btState.equals("ok")) { status = "Bluetooth: " + btState; return false; }
        BluetoothAdapter a = BtLink.adapter(this);
        BluetoothDevice target = null;
        // Scans the bonded devices for one offering the service UUID. With no break, the last
        // matching device wins.
        for (BluetoothDevice d : a.getBondedDevices()) {
            ParcelUuid[] uuids = d.getUuids();
            // getUuids returns null when the device's services are unknown; such devices are
            // skipped.
            if (uuids == null) continue;
            for (ParcelUuid u : uuids) if (u.getUuid().equals(BtLink.SERVICE_UUID)) target = d;
        }
        if (target == null) { status = "No hay un teléfono receptor emparejado"; return false; }
        try (BluetoothSocket s = target.createRfcommSocketToServiceRecord(BtLink.SERVICE_UUID)) {
            s.connect();
            OutputStream out = s.getOutputStream();
            // Protocol: a header line "LOMAS <pin> <length> <0|1>", then the raw bytes, then one
            // reply line. For example, pin 1234 with 50000 bytes and no test sends "LOMAS 1234
            // 50000 0". A reply of OK means success and NO means the pin was refused.
            out.write(("LOMAS " + pin + " " + data.length + " " + (test ? 1 : 0) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.flush();
            String reply = BtLink.readLine(s.getInputStream());
            if (reply.equals("OK")) return true;
            status = reply.equals("NO") ? "La receptora rechazó el código" : "La receptora no confirmó";
        } catch (Exception e) {
            status = "Sin conexión Bluetooth: " + e.getMessage();
        }
        return false;
    }

    // ------------------------------------------------------------------ burbuja de captura
    private final Bubble.Listener bubbleListener = new Bubble.Listener() {
        @Override
        public void onMenu(String action) {
            ActionListener l = actionListener;
            if (l != null) l.onAction(action);
            if (ShortcutDock.act(ShotSenderService.this, action)) return;
            switch (action) {
                case "analyze": capture(false); break;
                // capture only starts the grab; the frame arrives later on the main looper and is
                // handed over with inApp true.
                case "analyzeApp": capture(true); openApp(); break;
                case "retry": handLast(); break;
                case "card":
                    if (!OverlayCard.showLast(ShotSenderService.this)) bubble.hint("Todavía no hay tarjeta");
                    break;
                case "maps":
                    if (lastMapsUrl == null) bubble.hint("Todavía no hay ruta");
                    else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lastMapsUrl))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "app": openApp(); break;
                // While paused, a tap opens the consent screen to get a new grant, which comes
                // back as BUBBLE_ON. Otherwise the tap pauses by releasing the projection.
                case "pause":
                    if (paused) {
                        startActivity(new Intent(ShotSenderService.this, CaptureConsentActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {
                        paused = true;
                        releaseProjection();
                        bubble.paused("Captura en pausa");
                    }
                    break;
                case "hide":
                    bubble.setVisible(false);
                    // Cancelling first means a repeated hide restarts the one-minute timer instead
                    // of adding a second re-show.
                    main.removeCallbacks(unhide);
                    main.postDelayed(unhide, 60_000);
                    break;
                case "off": bubbleOff(); break;
            }
        }

        @Override
        public void onTap(boolean wasError) {
            // A tap on the bubble after an error hands the last capture over again.
            if (wasError) handLast();
        }
    };

    private void bubbleOn(int code, Intent data) {
        // A new grant replaces any earlier projection, which is stopped first.
        releaseProjection();
        MediaProjectionManager mpm = getSystemService(MediaProjectionManager.class);
        projection = mpm.getMediaProjection(code, data);
        // When the system stops the projection, the field is cleared so capture shows the paused
        // hint instead of using it.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                projection = null;
            }
        }, main);
        // An existing bubble is reused, so a renewed grant after a pause keeps the same window.
        if (bubble == null) bubble = new Bubble(this, bubbleListener);
        bubble.show();
        if (paused) { paused = false; bubble.resumed(); }
        // bubbleOn follows whether the bubble really appeared, and ShortcutService then re-decides
        // whether its own button is needed.
        bubbleOn = bubble.isShown();
        ShortcutService.refresh();
    }

    private void bubbleOff() {
        // A pending one-minute re-show is dropped along with the bubble.
        main.removeCallbacks(unhide);
        if (bubble != null) bubble.hide();
        bubble = null;
        paused = false;
        releaseProjection();
        bubbleOn = false;
        ShortcutService.refresh();
    }

    private void releaseProjection() {
        // The field is cleared before stop, so the onStop callback and later calls see null; a
        // second call does nothing.
        MediaProjection p = projection;
        projection = null;
        if (p != null) p.stop();
    }

    private void openApp() {
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private void handLast() {
        LocalListener l = localListener;
        // Needs both a capture and a registered page; otherwise the bubble shows a hint.
        if (lastCapture == null || l == null) { bubble.hint("Todavía no hay captura"); return; }
        l.onShot(lastCapture, lastCaptureInApp);
    }

    /** Captura la pantalla una vez, sin la burbuja, y la entrega a la página. */
    private void capture(boolean inApp) {
        // projection is null while paused or after the system stopped it.
        if (projection == null) { bubble.hint("La captura está en pausa"); return; }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        // The bubble is hidden during the grab so it does not appear in the image.
        bubble.setVisible(false);
        // RGBA_8888 gives 4 bytes per pixel, which toBitmap copies straight into an ARGB_8888
        // bitmap.
        ImageReader reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
        // A one-element array lets both lambdas reach the display, which is only created after
        // they are defined.
        VirtualDisplay[] vd = new VirtualDisplay[1];
        // Runs if no frame arrives within 3 s. It releases the display and reader and shows an
        // error.
        Runnable failed = () -> {
            vd[0].release();
            reader.close();
            bubble.setVisible(true);
            bubble.error("No se pudo capturar la pantalla");
        };
        // The first frame cancels the timeout and closes the display and reader, so exactly one
        // image is used.
        reader.setOnImageAvailableListener(r -> {
            Image img = r.acquireNextImage();
            if (img == null) return;
            main.removeCallbacks(failed);
            Bitmap shot = toBitmap(img, w, h);
            img.close();
            vd[0].release();
            reader.close();
            bubble.setVisible(true);
            bubble.stage("Analizando…", 0.1f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            shot.compress(Bitmap.CompressFormat.JPEG, 85, out);
            lastCapture = out.toByteArray();
            lastCaptureInApp = inApp;
            handLast();
        }, main);
        // The display is created after the listener is set, so the first mirrored frame is not
        // missed.
        vd[0] = projection.createVirtualDisplay("lomas-capture", w, h, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        main.postDelayed(failed, 3000);
    }

    /**
     * Rows can carry padding after the pixels. The bitmap is made wide enough for it and then
     * cropped: w 1080, pixel stride 4 and row stride 4352 give 32 padding bytes, a 1088 px wide
     * copy, and a crop back to 1080.
     */
    private static Bitmap toBitmap(Image img, int w, int h) {
        Image.Plane plane = img.getPlanes()[0];
        ByteBuffer buf = plane.getBuffer();
        int pixel = plane.getPixelStride();
        int rowPad = plane.getRowStride() - pixel * w;
        Bitmap b = Bitmap.createBitmap(w + rowPad / pixel, h, Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(buf);
        return rowPad == 0 ? b : Bitmap.createBitmap(b, 0, 0, w, h);
    }

    /** La página informa el avance de su análisis; la burbuja lo muestra. */
    static void progress(String text, float value, boolean done, boolean error, int color) {
        // Posted to the main looper, where the bubble's views live. The instance is read there, so
        // a destroyed service is skipped.
        main.post(() -> {
            ShotSenderService s = instance;
            Bubble b = s == null ? null : s.bubble;
            if (b == null) return;
            b.setVisible(true);
            // An error outranks done, and done outranks an ordinary stage update.
            if (error) b.error(text);
            else if (done) b.result(text, color);
            else b.stage(text, value);
        });
    }

    /** La nueva autorización de captura se rechazó: la burbuja sigue en pausa. */
    static void resumeCancelled() {
        main.post(() -> {
            ShotSenderService s = instance;
            // Only acts if the bubble still exists when the posted task runs.
            if (s != null && s.bubble != null) s.bubble.paused("Captura en pausa");
        });
    }

    void ensureBubbleOnScreen() {
        // Posted to the main looper because the bubble's window may only be changed there.
        main.post(() -> { if (bubble != null) bubble.ensureOnScreen(); });
    }

    void resetBubblePosition() {
        main.post(() -> { if (bubble != null) bubble.resetPosition(); });
    }
}
