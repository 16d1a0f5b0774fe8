// Stand-in for the web page and for Android itself: runs MainActivity under Robolectric (the host
// here), reads one plug-in call a line as JSON on standard input and prints each answer and event as
// one JSON line. Lines with "host" do what Android or the user would do, through Robolectric's shadows.
package pagehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarevik.app.MainActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ScreenShadows.Manager.class, ScreenShadows.Projection.class, ScreenShadows.Display.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageHost {
    public static void main(String[] args) {
        // Robolectric's own messages go to stderr; stdout is the page's.
        System.setOut(System.err);
        Result r = new JUnitCore().run(Stdin.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The page of the start command: one line of standard input at a time, until input ends. */
    public static class Stdin extends PageHost {
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        private volatile boolean eof;

        @Test
        public void page() throws Exception {
            out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
            open();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String l; (l = in.readLine()) != null; ) lines.add(l);
                } catch (Exception ignored) { }
                eof = true;
            }, "page-stdin");
            reader.setDaemon(true);
            reader.start();
            long quietSince = 0;
            while (true) {
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                if (line != null) { line(line); continue; }
                androidRuns();
                if (!eof) continue;
                // input ended: a last moment for what is still on its way, then the app closes
                if (quietSince == 0) quietSince = System.currentTimeMillis();
                if (System.currentTimeMillis() - quietSince > 1500) break;
            }
            close();
        }
    }

    protected PrintStream out;
    private Application app;
    private ActivityController<MainActivity> main;
    private final List<Activity> consents = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int nextId;
    private TextToSpeech tts;
    private int spoken;
    private BluetoothDevice phone;
    private BluetoothSocket linked;

    /** The app starts: MainActivity opens and the page listens to the plug-in's events. */
    protected void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        for (String event : new String[]{ "shot", "bubbleAction" }) {
            call("addListener", new JSObject().put("eventName", event));
        }
    }

    /** The app closes: its services stop and MainActivity is destroyed. */
    protected void close() {
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        main.pause().stop().destroy();
    }

    /** One line of the page: a plug-in call, or with "host" what Android or the user does. */
    protected void line(String line) throws Exception {
        if (line.isBlank()) return;
        try {
            JSONObject o = new JSONObject(line);
            if (o.has("host")) host(o);
            else call(o.getString("method"), new JSObject(o.optJSONObject("options") == null
                    ? "{}" : o.getJSONObject("options").toString()));
        } catch (Exception e) {
            print(new JSONObject().put("error", String.valueOf(e)));
        }
        androidRuns();
    }

    protected synchronized void print(JSONObject o) {
        out.println(o);
    }

    private void call(String method, JSObject options) {
        int id = ++nextId;
        PluginCall c = new PluginCall(new PluginCall.Sink() {
            @Override
            public void resolve(PluginCall call, JSObject data) {
                try {
                    if (method.equals("addListener")) {
                        print(new JSONObject().put("event", options.getString("eventName")).put("data", data));
                    } else {
                        print(new JSONObject().put("id", id).put("method", method).put("resolve", data));
                    }
                } catch (Exception ignored) { }
            }

            @Override
            public void reject(PluginCall call, String message) {
                try {
                    print(new JSONObject().put("id", id).put("method", method).put("reject", message));
                } catch (Exception ignored) { }
            }
        }, method, options);
        main.get().getBridge().callPluginMethod("LanBridge", method, c);
    }

    /** What Android would do by itself: run the main looper, start what the app starts, speak. */
    protected void androidRuns() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) startService(i);
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            destroyService(i.getComponent().getClassName());
            print(new JSONObject().put("host", "serviceStopped").put("service", i.getComponent().getShortClassName()));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) startActivity(i);
        consents.removeIf(Activity::isFinishing);
        speech();
        bluetoothLink();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent i) throws Exception {
        String name = i.getComponent().getClassName();
        ServiceController<? extends Service> s = services.get(name);
        if (s == null) {
            s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
            services.put(name, s);
        }
        // Flags and start id are always 0 here, while Android numbers each start from 1 upward.
        s.withIntent(i).startCommand(0, 0);
        print(new JSONObject().put("host", "serviceStarted").put("service", i.getComponent().getShortClassName())
                .put("action", i.getAction()));
    }

    /** A service of the app ends as Android ends it; false if it was not running. */
    private boolean destroyService(String className) {
        ServiceController<? extends Service> s = services.remove(className);
        if (s != null) s.destroy();
        return s != null;
    }

    private void startActivity(Intent i) throws Exception {
        JSONObject o = new JSONObject().put("host", "activity").put("action", i.getAction())
                .put("data", i.getDataString());
        if (i.getComponent() != null) o.put("component", i.getComponent().getClassName());
        if (i.getExtras() != null) o.put("extras", new JSONArray(i.getExtras().keySet()));
        print(o);
        // Here an intent for another package or a settings screen is only printed and nothing
        // opens, unlike Android.
        if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) return;
        if (i.getComponent().getClassName().equals(MainActivity.class.getName())) {
            // MainActivity always gets the intent through newIntent, whatever the intent's flags.
            main.newIntent(i);
        } else {
            consents.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
                    .asSubclass(Activity.class), i).setup().get());
        }
    }

    /** The speech engine starts, and each text that it is given is printed. */
    private void speech() throws Exception {
        TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (t == null) return;
        if (t != tts) {
            tts = t;
            spoken = 0;
            // The engine reports success as soon as it exists; on Android initialisation is
            // asynchronous and can fail.
            shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        List<String> said = shadowOf(t).getSpokenTextList();
        for (; spoken < said.size(); spoken++) print(new JSONObject().put("host", "spoke").put("text", said.get(spoken)));
    }

    private void host(JSONObject o) throws Exception {
        String what = o.getString("host");
        JSONObject r = new JSONObject().put("host", what);
        switch (what) {
            case "grant":
            case "deny": {
                // Unlike Android, no onRequestPermissionsResult reaches the activity, so the app
                // sees the change only when it checks again.
                String[] perms = shadowOf(main.get()).getLastRequestedPermission().requestedPermissions;
                if (what.equals("grant")) shadowOf(app).grantPermissions(perms);
                else shadowOf(app).denyPermissions(perms);
                r.put("permissions", new JSONArray(perms));
                break;
            }
            case "overlays":
                // One switch for the whole run, set with no settings screen; Android keeps this
                // per app, chosen by the user.
                ShadowSettings.setCanDrawOverlays(o.optBoolean("allowed", true));
                break;
            case "consent": {
                Activity owner = consents.isEmpty() ? main.get() : consents.get(consents.size() - 1);
                org.robolectric.shadows.ShadowActivity.IntentForResult asked = null;
                for (org.robolectric.shadows.ShadowActivity.IntentForResult n; (n = shadowOf(owner).getNextStartedActivityForResult()) != null; ) {
                    // newest first; plain starts (code -1) want no answer, permission requests are answered by "grant" and "deny"
                    if (asked == null && n.requestCode >= 0
                            && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(n.intent.getAction())) asked = n;
                }
                if (asked == null) { r.put("error", "no consent asked"); break; }
                boolean ok = o.optBoolean("ok", true);
                // On success the data is a bare Intent with action screen-capture-token, not the
                // data that Android's capture consent returns.
                shadowOf(owner).receiveResult(asked.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        ok ? new Intent("screen-capture-token") : null);
                break;
            }
            case "navConnect": {
                ServiceController<com.brarevik.app.NavService> nav = Robolectric.buildService(com.brarevik.app.NavService.class).create();
                ReflectionHelpers.callInstanceMethod(nav.get(), "onServiceConnected");
                services.put(com.brarevik.app.NavService.class.getName(), nav);
                break;
            }
            case "globalActions": {
                ServiceController<? extends Service> nav = services.get(com.brarevik.app.NavService.class.getName());
                r.put("actions", new JSONArray(nav == null ? List.of()
                        : shadowOf((android.accessibilityservice.AccessibilityService) nav.get()).getGlobalActionsPerformed()));
                break;
            }
            case "windows": {
                JSONArray ws = new JSONArray();
                for (View v : windows()) {
                    List<String> texts = new ArrayList<>();
                    texts(v, texts);
                    ws.put(new JSONArray(texts));
                }
                r.put("windows", ws);
                break;
            }
            case "tap":
                r.put("tapped", tap(o));
                break;
            case "screen":
                ScreenShadows.frame = BitmapFactory.decodeFile(o.getString("file"));
                r.put("loaded", ScreenShadows.frame != null);
                break;
            case "screenshot": {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Images.Media.DISPLAY_NAME, o.optString("name", "Screenshot_" + System.currentTimeMillis() + ".png"));
                v.put(MediaStore.Images.Media.RELATIVE_PATH, o.optString("path", "Pictures/Screenshots/"));
                v.put(MediaStore.Images.Media.MIME_TYPE, o.optString("mime", "image/png"));
                v.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri u = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                try (OutputStream os = app.getContentResolver().openOutputStream(u)) {
                    os.write(Files.readAllBytes(Paths.get(o.getString("file"))));
                }
                v.clear();
                v.put(MediaStore.MediaColumns.IS_PENDING, 0);
                app.getContentResolver().update(u, v, null, null);
                r.put("uri", u.toString());
                break;
            }
            case "linkBluetooth": {
                BluetoothAdapter a = app.getSystemService(BluetoothManager.class).getAdapter();
                shadowOf(a).setEnabled(true);
                phone = a.getRemoteDevice("00:11:22:33:44:55");
                ShadowBluetoothDevice d = shadowOf(phone);
                d.setName("Receptora");
                // The phone is paired at once and offers the app's service UUID, with no discovery
                // or pairing dialog.
                d.setBondState(BluetoothDevice.BOND_BONDED);
                d.setUuids(new ParcelUuid[]{ new ParcelUuid(com.brarevik.app.BtLink.SERVICE_UUID) });
                shadowOf(a).setBondedDevices(java.util.Set.of(phone));
                break;
            }
            case "install": {
                // an app with a launcher activity, as if the user had installed it
                String pkg = o.getString("pkg");
                android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
                info.packageName = pkg;
                info.applicationInfo = new android.content.pm.ApplicationInfo();
                info.applicationInfo.packageName = pkg;
                info.applicationInfo.nonLocalizedLabel = o.optString("label", pkg);
                org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
                // Each installed app gets one launcher activity, pkg.Main, carrying the label, and
                // no package file.
                pm.installPackage(info);
                android.content.ComponentName c = new android.content.ComponentName(pkg, pkg + ".Main");
                android.content.pm.ActivityInfo a = pm.addActivityIfNotPresent(c);
                a.nonLocalizedLabel = info.applicationInfo.nonLocalizedLabel;
                android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_MAIN);
                f.addCategory(Intent.CATEGORY_LAUNCHER);
                pm.addIntentFilterForActivity(c, f);
                break;
            }
            case "stopService": {
                // the system stops a running service of the app, e.g. for memory
                r.put("stopped", destroyService(app.getPackageName() + "." + o.getString("service")));
                break;
            }
            case "background":
                main.pause().stop();
                break;
            case "foreground":
                main.restart().resume();
                break;
            case "notifications": {
                JSONArray ns = new JSONArray();
                for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                    ns.put(new JSONObject().put("channel", n.getChannelId())
                            .put("title", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                            .put("text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                            .put("picture", n.extras.containsKey(Notification.EXTRA_PICTURE)
                                    && n.extras.get(Notification.EXTRA_PICTURE) != null));
                }
                r.put("notifications", ns);
                break;
            }
            case "http": {
                byte[] body = o.has("file") ? Files.readAllBytes(Paths.get(o.getString("file")))
                        : o.optString("body", "").getBytes(StandardCharsets.UTF_8);
                StringBuilder req = new StringBuilder(o.optString("method", "GET") + " " + o.optString("path", "/ping")
                        + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
                JSONObject h = o.optJSONObject("headers");
                if (h != null) for (Iterator<String> k = h.keys(); k.hasNext(); ) {
                    String key = k.next();
                    req.append(key).append(": ").append(h.getString(key)).append("\r\n");
                }
                if (h == null || !h.has("Content-Length")) req.append("Content-Length: ").append(body.length).append("\r\n");
                try (Socket s = new Socket("127.0.0.1", o.optInt("port", 8765))) {
                    s.getOutputStream().write(req.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                    s.getOutputStream().write(body);
                    s.shutdownOutput();
                    InputStream in = s.getInputStream();
                    String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    r.put("status", Integer.parseInt(answer.split(" ")[1]));
                    r.put("body", answer.substring(answer.indexOf("\r\n\r\n") + 4));
                }
                break;
            }
            case "udp": {
                try (DatagramSocket s = new DatagramSocket()) {
                    s.setSoTimeout(o.optInt("timeout", 1500));
                    byte[] b = o.getString("text").getBytes(StandardCharsets.UTF_8);
                    s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), o.optInt("port", 8766)));
                    r.put("reply", received(s));
                }
                break;
            }
            case "listen": {
                try (DatagramSocket s = new DatagramSocket(null)) {
                    s.setReuseAddress(true);
                    s.bind(new java.net.InetSocketAddress(o.optInt("port", 8767)));
                    s.setSoTimeout(o.optInt("timeout", 3000));
                    r.put("heard", received(s));
                }
                break;
            }
            case "wait": {
                // real time for the threads and the network, virtual time for the app's timers
                long ms = o.optLong("ms", 1000);
                long end = System.currentTimeMillis() + Math.min(ms, o.optLong("realMs", ms));
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    androidRuns();
                }
                // Virtual time jumps by the whole ms at the end. With ms 61000 and realMs 100,
                // threads get 100 ms while the app's timers see 61 s.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                break;
            }
            default:
                r.put("error", "unknown host line");
        }
        print(r);
    }

    /** The text of the next datagram, or null once the socket's timeout has passed. */
    private static Object received(DatagramSocket s) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[256], 256);
        try {
            s.receive(p);
        } catch (java.net.SocketTimeoutException e) {
            return JSONObject.NULL;
        }
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    }

    private List<View> windows() {
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.view.WindowManager.class))).getViews();
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        else if (v.getContentDescription() != null) out.add(v.getContentDescription().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        boolean match = (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
                || text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription());
        if (match) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps a view of a window that the app added, by its text or description, or a whole window by index. */
    private boolean tap(JSONObject o) throws Exception {
        List<View> windows = windows();
        View target = null;
        if (o.has("window")) {
            int w = o.getInt("window");
            // a window whose root view is not shown takes no touch
            if (w < windows.size() && windows.get(w).getVisibility() == View.VISIBLE) target = windows.get(w);
        } else {
            for (int i = windows.size() - 1; i >= 0 && target == null; i--) target = find(windows.get(i), o.getString("text"));
        }
        if (target == null) return false;
        // A view with a click listener is clicked directly, so its touch handling is skipped.
        if (target.hasOnClickListeners()) return target.performClick();
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The long press is 700 ms of looper time, longer than Android's long-press timeout; no
        // move events come between down and up.
        if (o.optBoolean("long")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        target.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        return true;
    }

    /** Links the sender's Bluetooth socket to the receiver's server, like two paired phones. */
    private void bluetoothLink() throws Exception {
        if (phone == null) return;
        BluetoothSocket client = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
        // the sender closed its socket: its next connection gets a new one
        if (client != null && client == linked && !client.isConnected()) {
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
            return;
        }
        // A link is made once for each new connected client socket, and only while the plug-in's
        // btServer is set.
        if (client == null || client == linked || !client.isConnected()) return;
        // the receiving phone's server socket, the one that BtLink.Server listens on
        Object server = ReflectionHelpers.getField(main.get().getBridge().getPlugin("LanBridge"), "btServer");
        if (server == null) return;
        linked = client;
        BluetoothSocket accepted = shadowOf((android.bluetooth.BluetoothServerSocket)
                ReflectionHelpers.getField(server, "server")).deviceConnected(phone);
        pump(shadowOf(client).getOutputStreamSink(), shadowOf(accepted).getInputStreamFeeder());
        pump(shadowOf(accepted).getOutputStreamSink(), shadowOf(client).getInputStreamFeeder());
    }

    private void pump(InputStream from, OutputStream to) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[8192];
            try {
                // Bytes are copied at once, with none of a real link's delay. When one side ends,
                // the copy stops without closing the other stream.
                for (int n; (n = from.read(b)) > 0; ) { to.write(b, 0, n); to.flush(); }
            } catch (Exception ignored) { }
        }, "bt-link");
        t.setDaemon(true);
        t.start();
    }
}
