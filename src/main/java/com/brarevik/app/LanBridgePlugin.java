/*
 * Connects the web page to the app's native services through a Capacitor plugin. Captures arrive
 * from three sources and all reach the page as "shot" events carrying base64 data: a Wi-Fi HTTP
 * receiver, a Bluetooth server, and ShotSenderService through static listeners that load() sets
 * and handleOnDestroy() clears. Most other methods read or write static state on
 * ShotSenderService, ShortcutService, ShortcutDock and QuickApps, or send intent actions to the
 * sender service. The receiver, the Bluetooth server and the multicast lock belong to this
 * instance, and stopReceiverInternal() releases them before each new start and on destroy. The
 * speech engine is created on first use, and text that comes in before it is ready waits in a
 * pending slot.
 */
package com.brarevik.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// Puente: recibe capturas por la red local (Wi-Fi) o por Bluetooth y las entrega a la página web;
// además controla el servicio emisor, las burbujas, los atajos y la voz.
@CapacitorPlugin(name = "LanBridge")
public class LanBridgePlugin extends Plugin {

    /**
     * Set only by the Wi-Fi branch of startReceiver; getInfo reports "receiving" from whether this
     * is non-null.
     */
    private LanReceiver receiver;
    /**
     * Set only when the Bluetooth state is "ok" and the server starts without throwing; otherwise
     * stays null.
     */
    private BtLink.Server btServer;
    /**
     * Acquired with reference counting off, so a single release() frees it however many times it
     * was acquired.
     */
    private WifiManager.MulticastLock multicastLock;
    /**
     * Created on the first speak() call and shut down in handleOnDestroy().
     */
    private TextToSpeech tts;
    /**
     * Becomes true only inside the init callback after a SUCCESS status; if init fails it stays
     * false, and later speak() calls only overwrite pendingSpeech.
     */
    private boolean ttsReady = false;
    /**
     * Holds one text only, so a newer call made before the engine is ready replaces the older one,
     * and just the last text is spoken.
     */
    private String pendingSpeech;

    // Al arrancar: mantiene activa la vista web y reparte a la página las capturas locales
    // y las acciones de las burbujas.
    @Override
    public void load() {
        // Called once here so the WebView is already kept running before any capture or bubble
        // action arrives.
        keepWebViewAwake();
        // These static listeners hold this plugin instance. handleOnDestroy() sets them back to null
        // so the service stops delivering to a destroyed plugin.
        ShotSenderService.localListener = (bytes, inApp) -> {
            // Despierta la vista antes de entregar la captura.
            keepWebViewAwake();
            JSObject o = new JSObject();
            // NO_WRAP keeps the base64 string on one line with no inserted newlines, so the page
            // can use it directly.
            o.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            o.put("mime", "image/jpeg");
            // "local" tells the page this capture came from the service on this device, unlike
            // network shots, which carry a "test" flag instead.
            o.put("local", true);
            o.put("inApp", inApp);
            notifyListeners("shot", o, true); // se retiene aunque no haya oyentes web
        };
        // Relays bubble button actions as "bubbleAction" events, retained like shots so a page
        // that subscribes later still gets them.
        ShotSenderService.actionListener = action -> {
            JSObject o = new JSObject(); // acciones de las burbujas
            o.put("action", action);
            notifyListeners("bubbleAction", o, true);
        };
    }

    // Mantiene la vista web activa: prioridad de renderer importante, timers JS corriendo
    // y visibilidad de ventana forzada a visible.
    private void keepWebViewAwake() {
        // WebView methods must run on the UI thread. Any exception, such as a missing bridge or
        // WebView, is swallowed so a delivery never crashes the app.
        getActivity().runOnUiThread(() -> {
            try {
                WebView wv = getBridge().getWebView();
                // Android 8+: prioridad del renderer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Passing false as the second argument keeps the important priority even while
                    // the view is not visible, instead of waiving it.
                    wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
                }
                wv.onResume();
                wv.resumeTimers();
                // Tells the WebView its window is visible even when it is not, so the page keeps
                // running while the app is in the background.
                wv.dispatchWindowVisibilityChanged(View.VISIBLE);
            } catch (Exception ignored) { }
        });
    }

    // Devuelve a la vista su visibilidad real de ventana.
    private void restoreWebViewVisibility() {
        getActivity().runOnUiThread(() -> {
            try {
                WebView wv = getBridge().getWebView();
                // Sends the window's actual visibility back to the view, undoing the forced
                // VISIBLE from keepWebViewAwake().
                wv.dispatchWindowVisibilityChanged(wv.getWindowVisibility());
            } catch (Exception ignored) { }
        });
    }

    // ----------------------------------------------------------------- progreso del análisis
    @PluginMethod
    public void progress(PluginCall call) {
        String hex = call.getString("color", "#FF7A1A");
        // The fallback equals the default hex, so an unparseable value such as "xyz" (parseColor
        // throws) still gives 0xFFFF7A1A, while "#00FF00" gives 0xFF00FF00.
        int color = 0xFFFF7A1A;
        try { color = Color.parseColor(hex); } catch (Exception ignored) { }
        // Boolean.TRUE.equals treats a null result as false without unboxing.
        boolean done = Boolean.TRUE.equals(call.getBoolean("done", false));
        boolean error = Boolean.TRUE.equals(call.getBoolean("error", false));
        // A missing "value" is shown as 0.5, and a missing text as empty.
        ShotSenderService.progress(call.getString("text", ""), call.getFloat("value", 0.5f), done,
                error, color);
        // Al terminar (bien o con error) la vista recupera su visibilidad real.
        if (done || error) {
            restoreWebViewVisibility();
        }
        call.resolve();
    }

    // La web confirma el resultado de una foto: notificación y, si se pide, tarjeta encima.
    @PluginMethod
    public void notifyVerdict(PluginCall call) {
        String title = call.getString("title", "");
        // Solo se acepta un enlace de Google Maps.
        String url = call.getString("mapsUrl", null);
        // Only a URL with this exact prefix is stored. Any other value, or none, leaves the
        // previous lastMapsUrl in place rather than clearing it.
        if (url != null && url.startsWith("https://www.google.com/maps/")) {
            ShotSenderService.lastMapsUrl = url;
        }
        // A missing or undecodable image becomes null here, so VerdictNotifier gets null instead
        // of the method failing.
        Bitmap img = decodeB64(call.getString("image", null));
        VerdictNotifier.show(getContext(), title, call.getString("text", ""),
                call.getInt("level", -1), img, Boolean.TRUE.equals(call.getBoolean("update", false)));
        // Tarjeta sobre otras apps.
        Bitmap card = decodeB64(call.getString("card", null));
        // The card shows only when it decodes to a bitmap and showCard is explicitly true; it
        // stays for 12 seconds unless cardSeconds is given.
        if (card != null && Boolean.TRUE.equals(call.getBoolean("showCard", false))) {
            OverlayCard.show(getContext(), card, call.getInt("cardSeconds", 12));
        }
        // getSenderStatus later reports this text as "status".
        ShotSenderService.status = "Último resultado: " + title;
        call.resolve();
    }

    private static Bitmap decodeB64(String b64) {
        // Returns null for null or empty input, so callers can pass optional fields straight in.
        if (b64 == null || b64.isEmpty()) return null;
        // Base64.decode throws on malformed input, which is caught as null. decodeByteArray
        // returns null when the bytes are not an image, so every failure gives null.
        try { byte[] b = Base64.decode(b64, Base64.DEFAULT); return BitmapFactory.decodeByteArray(b, 0, b.length); }
        catch (Exception ignored) { return null; }
    }

    // ---------------------------------------------------- burbuja de captura (sobre otras apps)
    // Requiere el permiso de dibujar sobre otras apps y el permiso de captura.
    @PluginMethod
    public void canDrawOverlays(PluginCall call) {
        JSObject o = new JSObject();
        o.put("allowed", OverlayCard.allowed(getContext()));
        call.resolve(o);
    }

    @PluginMethod
    public void requestOverlayPermission(PluginCall call) {
        // Opens the system page for this package's overlay permission. The call resolves at once
        // without the user's choice, so the page has to check canDrawOverlays again afterwards.
        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(i);
        call.resolve();
    }

    // Enciende la burbuja: pide el permiso de captura de pantalla y arranca el servicio.
    @PluginMethod
    public void startBubble(PluginCall call) {
        // The "overlay" rejection code lets the page send the user to requestOverlayPermission.
        // The sender service must already be running before the bubble can be turned on.
        if (!OverlayCard.allowed(getContext())) { call.reject("overlay"); return; }
        if (!ShotSenderService.running) { call.reject("Primero toca Activar."); return; }
        MediaProjectionManager mpm = getContext().getSystemService(MediaProjectionManager.class);
        // On Android 14 and later the consent is requested for capturing the whole default
        // display. Older versions use the plain capture intent.
        Intent proj = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ? mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                : mpm.createScreenCaptureIntent();
        // The consent result is routed by method name to onScreenCapturePermission, with this call
        // passed along.
        startActivityForResult(call, proj, "onScreenCapturePermission");
    }

    @ActivityCallback
    private void onScreenCapturePermission(PluginCall call, ActivityResult result) {
        JSObject o = new JSObject();
        // Returns without resolving when no saved call comes back with the result.
        if (call == null) return;
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // The consent's result code and data intent go to the service as the "code" and "data"
            // extras, together with the BUBBLE_ON action.
            Intent svc = new Intent(getContext(), ShotSenderService.class)
                    .setAction("com.brarevik.app.BUBBLE_ON")
                    .putExtra("code", result.getResultCode())
                    .putExtra("data", result.getData());
            ContextCompat.startForegroundService(getContext(), svc);
            o.put("ok", true);
            call.resolve(o);
        } else {
            // A denied or cancelled consent resolves with ok false instead of rejecting, so the
            // page reads both outcomes the same way.
            o.put("ok", false);
            call.resolve(o);
        }
    }

    // ---------------------------------------- asistente de navegación (accesibilidad)
    @PluginMethod
    public void navStatus(PluginCall call) {
        JSObject o = new JSObject();
        o.put("enabled", NavService.enabled());
        boolean available = false;
        try {
            // getServiceInfo throws when the service component cannot be found, so "available" is
            // true only if this lookup succeeds.
            getContext().getPackageManager().getServiceInfo(
                    new ComponentName(getContext(), NavService.class), 0);
            available = true;
        } catch (Exception ignored) { available = false; }
        o.put("available", available);
        // Android 13+ restringe los ajustes de accesibilidad.
        o.put("restricted", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
        Activity act = getActivity();
        // A one-shot flag. It is read from the launching intent and then removed, so later calls
        // report false until a new intent sets it again.
        boolean open = act != null && act.getIntent() != null
                && act.getIntent().getBooleanExtra("openNavSetup", false);
        o.put("openNavSetup", open);
        if (act != null && act.getIntent() != null) act.getIntent().removeExtra("openNavSetup");
        call.resolve(o);
    }

    // Apps instaladas con nombre e icono (72px) para el selector; se arma en otro hilo.
    @PluginMethod
    public void listApps(PluginCall call) {
        // Building the list, with a 72px PNG icon for each installed app, runs off the plugin
        // thread, and the call is resolved from that background thread.
        new Thread(() -> {
            JSArray arr = new JSArray();
            for (QuickApps.App a : QuickApps.installed(getContext())) {
                JSObject o = new JSObject();
                o.put("pkg", a.pkg);
                o.put("label", a.label);
                o.put("icon", QuickApps.iconPng(getContext(), a.pkg, 72));
                arr.put(o);
            }
            JSObject out = new JSObject();
            out.put("apps", arr);
            call.resolve(out);
        }).start();
    }

    // Las apps rápidas elegidas, en orden.
    @PluginMethod
    public void getQuickApps(PluginCall call) {
        JSArray arr = new JSArray();
        // Keeps the stored order, and the label and icon are looked up fresh for each chosen
        // package.
        for (String pkg : QuickApps.chosen(getContext())) {
            JSObject o = new JSObject();
            o.put("pkg", pkg);
            o.put("label", QuickApps.label(getContext(), pkg));
            o.put("icon", QuickApps.iconPng(getContext(), pkg, 72));
            arr.put(o);
        }
        JSObject out = new JSObject();
        out.put("apps", arr);
        // This method only reports the limit QuickApps.MAX to the page. Nothing here trims the
        // chosen list to it.
        out.put("max", QuickApps.MAX);
        call.resolve(out);
    }

    // Guarda el orden elegido.
    @PluginMethod
    public void setQuickApps(PluginCall call) {
        String raw = call.getString("pkgs", "");
        // The raw string is split by QuickApps.split and the result replaces the saved list. A
        // missing value is passed on as an empty string.
        QuickApps.save(getContext(), QuickApps.split(raw));
        call.resolve();
    }

    // ---------------------------------------- barra de atajos
    @PluginMethod
    public void shortcutsStatus(PluginCall call) {
        JSObject o = new JSObject();
        o.put("on", ShortcutDock.on(getContext()));
        o.put("running", ShortcutService.running);
        // The stored boolean is turned into the same "together"/"separate" strings that
        // setShortcutsMode accepts.
        o.put("mode", ShortcutDock.together(getContext()) ? "together" : "separate");
        o.put("overlay", OverlayCard.allowed(getContext()));
        o.put("captureBubbleOn", ShotSenderService.bubbleOn);
        // Señal de un solo uso en el intent de la actividad.
        Activity act = getActivity();
        boolean open = act != null && act.getIntent() != null
                && act.getIntent().getBooleanExtra("openShortcuts", false);
        o.put("openShortcuts", open);
        if (act != null && act.getIntent() != null) act.getIntent().removeExtra("openShortcuts");
        call.resolve(o);
    }

    @PluginMethod
    public void setShortcuts(PluginCall call) {
        // Turning the shortcuts on requires overlay permission, while turning them off does not.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        if (on && !OverlayCard.allowed(getContext())) { call.reject("overlay"); return; }
        // The preference is saved before the service starts. If start throws, the saved "on"
        // remains and the call rejects with the exception message, and handleOnResume tries the
        // start again later.
        ShortcutDock.setOn(getContext(), on);
        try {
            if (on) ShortcutService.start(getContext());
            else ShortcutService.stop(getContext());
        } catch (Exception e) { call.reject(e.getMessage()); return; }
        call.resolve();
    }

    // Solo refresca el servicio si el valor cambia.
    @PluginMethod
    public void setShortcutsAllowed(PluginCall call) {
        // Only an explicit false disables the shortcuts; a missing or null "allowed" counts as
        // true.
        boolean allowed = !Boolean.FALSE.equals(call.getBoolean("allowed", true));
        // Comparing with the stored value avoids refreshing the service when nothing changed.
        if (allowed != ShortcutDock.allowed(getContext())) {
            ShortcutDock.setAllowed(getContext(), allowed);
            ShortcutService.refresh();
        }
        call.resolve();
    }

    // Modo de la barra: "together" o "separate".
    @PluginMethod
    public void setShortcutsMode(PluginCall call) {
        // The string is stored as given; refresh() then applies it to the running bars.
        ShortcutDock.setMode(getContext(), call.getString("mode", "together"));
        ShortcutService.refresh();
        call.resolve();
    }

    // Recoloca las burbujas de atajos.
    @PluginMethod
    public void resetShortcutsBubble(PluginCall call) {
        ShortcutService.resetPosition(); call.resolve();
    }

    // Abre los ajustes de accesibilidad o la información de la app.
    @PluginMethod
    public void openNavSettings(PluginCall call) {
        String where = call.getString("where", "accessibility");
        Intent i;
        // Only "appInfo" opens the app details page; any other value, including the default, opens
        // the accessibility settings.
        if (where.equals("appInfo")) {
            i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
        } else {
            i = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
        }
        // NEW_TASK lets the start work even when getContext() is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failed start, for example when no activity handles the intent, rejects instead of
        // throwing.
        try { getContext().startActivity(i); } catch (Exception e) { call.reject("No se pudo abrir"); return; }
        call.resolve();
    }

    // Recoloca la burbuja de captura si el servicio existe y la burbuja está encendida.
    @PluginMethod
    public void resetBubble(PluginCall call) {
        // The static instance is read once into a local, so the null check and the later call use
        // the same object.
        ShotSenderService service = ShotSenderService.instance;
        boolean noBubble = service == null || !ShotSenderService.bubbleOn;
        JSObject o = new JSObject();
        // "ok" reports whether a reset was actually done: false when there is no service or the
        // bubble is off.
        o.put("ok", !noBubble);
        if (noBubble) { call.resolve(o); return; }
        service.resetBubblePosition();
        call.resolve(o);
    }

    // Cada vuelta a primer plano: devuelve las burbujas a la pantalla y, si los atajos están
    // activados pero su servicio no corre, lo vuelve a arrancar.
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        ShotSenderService s = ShotSenderService.instance;
        // The bubble is only brought back into view when the service exists and its bubble is on.
        if (s != null && ShotSenderService.bubbleOn) s.ensureBubbleOnScreen();
        ShortcutService.ensureOnScreen();
        // Restarts the shortcut service when the saved setting is on, it is not running, and
        // overlays are still allowed. A failure is ignored so that resuming is not disturbed.
        if (ShortcutDock.on(getContext()) && !ShortcutService.running
                && OverlayCard.allowed(getContext())) {
            try { ShortcutService.start(getContext()); } catch (Exception ignored) { }
        }
    }

    // Apaga la burbuja sin detener el servicio emisor.
    @PluginMethod
    public void stopBubble(PluginCall call) {
        // The BUBBLE_OFF action is sent only to a service that is already running, so this never
        // starts a new sender just to turn a bubble off.
        if (ShotSenderService.running) {
            ContextCompat.startForegroundService(getContext(),
                    new Intent(getContext(), ShotSenderService.class)
                            .setAction("com.brarevik.app.BUBBLE_OFF"));
        }
        call.resolve();
    }

    // Vista previa de la tarjeta.
    @PluginMethod
    public void showCardPreview(PluginCall call) {
        Bitmap card = decodeB64(call.getString("card", null));
        // Same card display as in notifyVerdict, but with no notification and no showCard flag
        // required.
        if (card != null) OverlayCard.show(getContext(), card, call.getInt("cardSeconds", 12));
        call.resolve();
    }

    // ------------------------------------------------------------------ voz
    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        // Engine setup is asynchronous. The text is stored first so the init callback can speak it
        // once it finishes.
        if (tts == null) {
            pendingSpeech = text;
            // contexto de aplicación: la voz no queda atada a la actividad
            tts = new TextToSpeech(getContext().getApplicationContext(), status -> {
                if (status != TextToSpeech.SUCCESS) return;
                // Tries es-CO first and falls back to generic Spanish when that locale's data is
                // missing or unsupported.
                int r = tts.setLanguage(new Locale("es", "CO"));
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(new Locale("es"));
                }
                // Se reproduce como guía de navegación, con contenido de voz.
                AudioAttributes voice = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                tts.setAudioAttributes(voice);
                ttsReady = true;
                if (pendingSpeech != null) {
                    // QUEUE_FLUSH drops anything still being spoken, so the newest text always
                    // interrupts the previous one.
                    tts.speak(pendingSpeech, TextToSpeech.QUEUE_FLUSH, null, "lomas");
                    pendingSpeech = null;
                }
            });
        } else if (ttsReady) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "lomas");
        } else {
            // The engine exists but its init has not finished, so the text waits and replaces any
            // earlier pending text.
            pendingSpeech = text;
        }
        call.resolve();
    }

    // ------------------------------------------------------------------ receptor
    @PluginMethod
    public void startReceiver(PluginCall call) {
        String pin = call.getString("pin", "");
        String channel = call.getString("channel", "wifi");
        // Stops any earlier Wi-Fi receiver, Bluetooth server and multicast lock, so only one
        // channel is active at a time.
        stopReceiverInternal();

        // Both channels share this listener. Test shots carry only the flag, with no data or mime.
        LanReceiver.Listener shotListener = (bytes, mime, isTest) -> {
            JSObject o = new JSObject();
            o.put("test", isTest);
            if (!isTest) {
                o.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                o.put("mime", mime);
            }
            // las capturas reales se retienen aunque no haya oyentes web; las pruebas no
            notifyListeners("shot", o, !isTest);
        };

        // "bt" selects Bluetooth; any other channel value, including the default, falls through to
        // the Wi-Fi receiver.
        if ("bt".equals(channel)) {
            JSObject ret = new JSObject();
            String state = BtLink.state(getContext());
            // Without permission it only asks for BLUETOOTH_CONNECT and returns that state, so the
            // page must call startReceiver again once permission is granted.
            if (state.equals("sin permiso")) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{ "android.permission.BLUETOOTH_CONNECT" }, 4712);
            } else if (state.equals("ok")) {
                try {
                    btServer = new BtLink.Server(pin, shotListener);
                    btServer.start(getContext());
                } catch (Exception e) {
                    btServer = null;
                    // A failed start is reported through the "bt" field with an "error: " prefix
                    // rather than by rejecting the call.
                    state = "error: " + e.getMessage();
                }
            }
            ret.put("bt", state);
            call.resolve(ret);
            return;
        }

        receiver = new LanReceiver(pin, shotListener);
        try {
            receiver.start();
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // Holding a multicast lock lets the Wi-Fi radio pass multicast packets to the app,
                // which are otherwise usually filtered.
                multicastLock = wm.createMulticastLock("lomas");
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
            JSObject ret = new JSObject();
            // The port is reported as the fixed HTTP_PORT, not read from the receiver.
            ret.put("port", LanReceiver.HTTP_PORT);
            // Lists candidate addresses so the sending device can be pointed at one of them.
            ret.put("ips", localIps());
            call.resolve(ret);
        } catch (Exception e) {
            // Cleans up a receiver or lock that was partly started before rejecting.
            stopReceiverInternal();
            call.reject("No se pudo abrir el receptor: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopReceiver(PluginCall call) {
        stopReceiverInternal();
        call.resolve();
    }

    private void stopReceiverInternal() {
        if (receiver != null) { receiver.stop(); receiver = null; }
        if (btServer != null) { btServer.stop(); btServer = null; }
        // Releases only a lock that is held. The field is not cleared, and the next Wi-Fi start
        // creates a new lock.
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ips", localIps());
        // Reflects only the Wi-Fi receiver; a running Bluetooth server does not count here.
        ret.put("receiving", receiver != null);
        call.resolve(ret);
    }

    private JSArray localIps() {
        JSArray out = new JSArray();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) {
                        JSObject o = new JSObject();
                        o.put("ip", a.getHostAddress());
                        o.put("iface", ni.getName());
                        out.put(o);
                    }
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ------------------------------------------------------------------ emisor
    private String[] neededPerms() {
        List<String> p = new ArrayList<>();
        // Android 13 and later split image reading into READ_MEDIA_IMAGES and also need runtime
        // permission for notifications; older versions use the storage read permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            p.add(android.Manifest.permission.READ_MEDIA_IMAGES);
            p.add(android.Manifest.permission.POST_NOTIFICATIONS);
        } else {
            p.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return p.toArray(new String[0]);
    }

    private boolean mediaGranted() {
        // Checks only image access. The notification permission is checked separately in
        // startSender.
        String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? android.Manifest.permission.READ_MEDIA_IMAGES
                : android.Manifest.permission.READ_EXTERNAL_STORAGE;
        return ContextCompat.checkSelfPermission(getContext(), perm)
                == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void startSender(PluginCall call) {
        JSObject ret = new JSObject();
        // El canal Bluetooth necesita su permiso.
        boolean needBt = "bt".equals(call.getString("channel", "wifi"))
                && !BtLink.permitted(getContext());
        // El canal local en Android 13+ necesita el permiso de notificaciones.
        boolean needPost = "local".equals(call.getString("channel", "wifi"))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
        // Reported on every path, including a successful start.
        ret.put("notifications", needPost);
        // If any permission is missing, all needed ones are requested and the call resolves at
        // once with needPermission. The page must call startSender again after the user answers.
        if (!mediaGranted() || needBt || needPost) {
            List<String> req = new ArrayList<>(Arrays.asList(neededPerms()));
            if (needBt) req.add(android.Manifest.permission.BLUETOOTH_CONNECT);
            ActivityCompat.requestPermissions(getActivity(), req.toArray(new String[0]), 4711);
            ret.put("needPermission", true);
            ret.put("bluetooth", needBt);
            call.resolve(ret);
            return;
        }
        // Guarda PIN, destino y canal para el servicio.
        getContext().getSharedPreferences("lomas_sender", Context.MODE_PRIVATE).edit()
                .putString("pin", call.getString("pin", ""))
                .putString("host", call.getString("host", ""))
                .putString("channel", call.getString("channel", "wifi"))
                .apply();
        // The intent has no action, unlike the TEST, RESEND and bubble intents.
        Intent svc = new Intent(getContext(), ShotSenderService.class);
        ContextCompat.startForegroundService(getContext(), svc);
        ret.put("started", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void sendTest(PluginCall call) { senderAction(call, "com.brarevik.app.TEST"); }

    @PluginMethod
    public void resendLast(PluginCall call) { senderAction(call, "com.brarevik.app.RESEND"); }

    private void senderAction(PluginCall call, String action) {
        // Sin servicio en marcha no se arranca uno nuevo: se pide activar el envío primero.
        if (!ShotSenderService.running) { call.reject("Primero activa el envío."); return; }
        // The action is TEST for sendTest and RESEND for resendLast.
        Intent svc = new Intent(getContext(), ShotSenderService.class).setAction(action);
        ContextCompat.startForegroundService(getContext(), svc);
        call.resolve();
    }

    @PluginMethod
    public void stopSender(PluginCall call) {
        // Stops the service but leaves the static listeners in place; those are cleared only in
        // handleOnDestroy.
        getContext().stopService(new Intent(getContext(), ShotSenderService.class));
        call.resolve();
    }

    @PluginMethod
    public void getSenderStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("running", ShotSenderService.running);
        ret.put("status", ShotSenderService.status);
        ret.put("host", ShotSenderService.host);
        ret.put("sent", ShotSenderService.sent);
        ret.put("lastSentAt", ShotSenderService.lastSentAt);
        ret.put("detected", ShotSenderService.detected);
        ret.put("lastDetectedAt", ShotSenderService.lastDetectedAt);
        ret.put("channel", ShotSenderService.channel);
        ret.put("bubbleOn", ShotSenderService.bubbleOn);
        ret.put("btState", ShotSenderService.btState);
        // The only value here computed live; the others are static fields kept by
        // ShotSenderService.
        ret.put("mediaGranted", mediaGranted());
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // False when PowerManager is unavailable or the app is still under battery optimization.
        ret.put("batteryFree", pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        call.resolve(ret);
    }

    // Pide la exención de optimización de batería; si falla, abre la lista general.
    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        try {
            // Asks directly for this package's exemption. If that activity cannot be started, the
            // general optimization list opens instead, without a further guard.
            Intent i = new Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(i);
        } catch (Exception e) {
            getActivity().startActivity(new Intent(
                    android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Stops the receivers first, and afterwards the static listeners are cleared.
        stopReceiverInternal();
        // Cleared after the receivers stop so the service no longer delivers captures or bubble
        // actions to this destroyed plugin.
        ShotSenderService.localListener = null;
        ShotSenderService.actionListener = null;
        // Frees the speech engine; the field is not cleared.
        if (tts != null) tts.shutdown();
        super.handleOnDestroy();
    }
}
