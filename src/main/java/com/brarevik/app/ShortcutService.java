/*
 * Runs a foreground service that keeps a round floating button over other apps and, on each tap,
 * opens or closes the ShortcutDock panel beside it. The static helpers (refresh, resetPosition,
 * ensureOnScreen) read the live instance and post their work to the main looper, where every
 * window change happens, and do nothing while no instance exists. update uses ShortcutDock's
 * allowed and mode preferences plus ShotSenderService.bubbleOn to decide whether the button should
 * exist, then adds or removes it. The button's position is kept in the "lomas_sender" preferences
 * under shortcutX and shortcutY, and place clamps it to the screen and saves it again.
 */
package com.brarevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/**
 * Burbuja propia de los atajos: se muestra en modo "separate" o mientras la burbuja de captura
 * está apagada; un toque abre o cierra el panel de ShortcutDock a su lado.
 */
public class ShortcutService extends Service {
    /**
     * Set to true in onCreate after startForeground and to false in onDestroy; it is volatile so
     * other threads see the change.
     */
    static volatile boolean running;
    /**
     * Non-null only between onCreate and onDestroy. The static helpers copy it to a local first,
     * so a concurrent onDestroy cannot null it between their check and their use.
     */
    private static volatile ShortcutService instance;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final int NOTIFICATION_ID = 4102;

    private WindowManager wm;
    private ImageView bubble;
    private WindowManager.LayoutParams lp;
    private View dock;

    /**
     * With startForegroundService the service must call startForeground soon after it starts, and
     * onCreate does so.
     */
    static void start(Context ctx) {
        ContextCompat.startForegroundService(ctx, new Intent(ctx, ShortcutService.class));
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, ShortcutService.class));
    }

    /** Vuelve a decidir si la burbuja se muestra, tras cambiar el modo o el permiso del panel. */
    static void refresh() {
        // The update runs on the main looper because it adds and removes overlay windows.
        ShortcutService s = instance;
        if (s != null) main.post(s::update);
    }

    static void resetPosition() {
        ShortcutService s = instance;
        if (s != null) main.post(() -> s.place(true));
    }

    static void ensureOnScreen() {
        ShortcutService s = instance;
        if (s != null) main.post(() -> s.place(false));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wm = getSystemService(WindowManager.class);
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel that already exists is allowed, so this can run on every service
        // start.
        nm.createNotificationChannel(new NotificationChannel("lomas_shortcuts", "Atajos",
                NotificationManager.IMPORTANCE_LOW));
        // FLAG_ACTIVITY_SINGLE_TOP hands the openShortcuts extra to MainActivity if it is already
        // on top, instead of stacking a second copy.
        Intent open = new Intent(this, MainActivity.class).putExtra("openShortcuts", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 keeps this PendingIntent separate from other PendingIntents that open
        // MainActivity. Without it, FLAG_UPDATE_CURRENT could overwrite their extras, because
        // extras are ignored when intents are matched.
        Notification n = new Notification.Builder(this, "lomas_shortcuts")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Atajos activos")
                .setContentText("Toca para ajustar los atajos")
                .setContentIntent(PendingIntent.getActivity(this, 1, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        startForeground(NOTIFICATION_ID, n);
        running = true;
        instance = this;
        // The button's visibility is decided right away, so a start with the panel disallowed
        // shows nothing.
        update();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system kills the service, START_STICKY restarts it with a null intent.
        // onCreate then runs again and re-decides visibility.
        update();
        return START_STICKY;
    }

    private void update() {
        // The button appears only when the panel is allowed, and either the mode is "separate" or
        // the capture bubble is off. For example, allowed, "together" and capture bubble on gives
        // false, so the panel lives in the capture bubble's fan and this button is removed.
        boolean show = ShortcutDock.allowed(this)
                && (!ShortcutDock.together(this) || !ShotSenderService.bubbleOn);
        // The null check stops a second window being added when the button is already up.
        // removeBubble also copes with no button.
        if (show && bubble == null) showBubble();
        else if (!show) removeBubble();
    }

    private void showBubble() {
        float d = getResources().getDisplayMetrics().density;
        bubble = new ImageView(this);
        bubble.setImageDrawable(new Icon(Icon.GRID, 0xFFFFFFFF));
        int pad = Math.round(14 * d);
        bubble.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0xFF1C212C);
        bg.setStroke(Math.round(2 * d), 0xFFFF7A1A);
        bubble.setBackground(bg);
        bubble.setContentDescription("Atajos");
        bubble.setOnClickListener(v -> toggleDock());
        // The size is 54 dp converted to pixels, so at density 2.0 the button is 108 px square.
        int size = Math.round(54 * d);
        // TYPE_APPLICATION_OVERLAY draws over other apps. FLAG_NOT_FOCUSABLE leaves key input with
        // the app underneath.
        lp = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, lp.x and lp.y are offsets from the top-left corner in
        // left-to-right layouts.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = getSharedPreferences("lomas_sender", Context.MODE_PRIVATE).getInt("shortcutX", 0);
        // A y of -1 means no position has been saved yet.
        lp.y = getSharedPreferences("lomas_sender", Context.MODE_PRIVATE).getInt("shortcutY", -1);
        // addView throws, for example, when overlay permission is missing. Clearing bubble lets a
        // later update try again.
        try { wm.addView(bubble, lp); } catch (Exception e) { bubble = null; return; }
        // When no position is saved, the button goes to its starting spot. Otherwise the saved
        // position is only pulled back on screen.
        place(lp.y < 0);
    }

    /** Recoloca la burbuja: a su sitio de inicio, o solo de vuelta dentro de la pantalla. */
    private void place(boolean reset) {
        if (bubble == null) return;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The starting spot is the left edge at 55% of the height, so a 2400 px tall screen gives
        // y = 1320.
        if (reset) { lp.x = 0; lp.y = Math.round(dm.heightPixels * 0.55f); }
        // Clamping keeps the whole button visible. With a 1080 px width and a 108 px button, x
        // stays in 0..972, so a saved 1000 becomes 972. If the screen is narrower than the button,
        // Math.max yields 0.
        lp.x = Math.max(0, Math.min(lp.x, dm.widthPixels - lp.width));
        lp.y = Math.max(0, Math.min(lp.y, dm.heightPixels - lp.height));
        try { wm.updateViewLayout(bubble, lp); } catch (Exception ignored) { }
        // The clamped values are saved, so the next showBubble starts inside the screen.
        getSharedPreferences("lomas_sender", Context.MODE_PRIVATE).edit().putInt("shortcutX", lp.x).putInt("shortcutY", lp.y).apply();
    }

    private void toggleDock() {
        // A tap while the panel is open only closes it.
        if (closeDock()) return;
        // The panel opens toward the side with more room. For example, x = 900, a 108 px button
        // and a 1080 px screen put the centre at 954, past 540, so "right" is true and the panel
        // goes to the left.
        boolean right = lp.x + lp.width / 2 > getResources().getDisplayMetrics().widthPixels / 2;
        int[] size = new int[2];
        // The panel is removed before the chosen action runs, so it does not stay floating over
        // what the action opens.
        dock = ShortcutDock.build(this, right, size, action -> {
            closeDock();
            ShortcutDock.act(this, action);
        });
        WindowManager.LayoutParams dlp = new WindowManager.LayoutParams(size[0], size[1],
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        dlp.gravity = Gravity.TOP | Gravity.START;
        // On the right side the panel ends at the button's left edge: lp.x 900 and a 500 px wide
        // panel give x = 400. Otherwise it starts at the button's right edge.
        dlp.x = right ? lp.x - size[0] : lp.x + lp.width;
        dlp.y = lp.y;
        // On failure dock stays null, so the next tap tries to open the panel again.
        try { wm.addView(dock, dlp); } catch (Exception e) { dock = null; }
    }

    /**
     * Returns whether a panel was open; toggleDock relies on this to tell a close tap from an open
     * tap.
     */
    private boolean closeDock() {
        if (dock == null) return false;
        try { wm.removeView(dock); } catch (Exception ignored) { }
        dock = null;
        return true;
    }

    private void removeBubble() {
        // The panel is closed first, since it is placed relative to a button that is about to
        // disappear.
        closeDock();
        if (bubble != null) { try { wm.removeView(bubble); } catch (Exception ignored) { } }
        bubble = null;
    }

    @Override
    public void onDestroy() {
        removeBubble();
        running = false;
        // With instance cleared, the static helpers stop posting work to this destroyed service.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; nothing can bind to it.
        return null;
    }
}
