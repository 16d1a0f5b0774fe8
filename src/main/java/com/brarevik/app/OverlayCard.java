/*
 * Shows a dark, rounded overlay window near the top of the screen holding a bitmap, and removes it
 * on tap or after a timeout. All window work is posted to the main looper, where the single
 * current view and the shared autoHide runnable are used. show() also remembers its bitmap and
 * duration so showLast() can repeat them.
 */
package com.brarevik.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Tarjeta flotante arriba con la última imagen; se auto-oculta a los
 * N segundos o al tocarla. Usa acceso a mostrar-sobre-otras-apps.
 */
public class OverlayCard {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static View current;
    /**
     * One shared instance, so removeCallbacks in hideNow cancels whichever timeout is pending.
     */
    private static final Runnable autoHide = OverlayCard::hideNow;
    private static Bitmap lastBitmap;
    private static int lastSeconds = 12;

    static boolean showLast(Context ctx) {
        if (lastBitmap == null) return false;
        // Reuses the last duration as well; returns false only when nothing has been shown yet.
        show(ctx, lastBitmap, lastSeconds);
        return true;
    }

    static boolean allowed(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }

    static void show(Context ctx, Bitmap bitmap, int seconds) {
        // Stored before the permission check, so showLast can retry once the permission is
        // granted.
        lastBitmap = bitmap;
        lastSeconds = seconds;
        Context app = ctx.getApplicationContext();
        main.post(() -> {
            if (!allowed(app)) return; // falta el permiso de "mostrar sobre otras apps"
            // Removes the previous card and its timer, so only one card exists at a time.
            hideNow();
            WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = app.getResources().getDisplayMetrics();
            int margin = Math.round(dm.density * 10);
            // Ten dp on each side: at density 3 on a 1080px-wide screen, margin is 30 and the card
            // is 1020px wide.
            int width = dm.widthPixels - margin * 2;

            ImageView img = new ImageView(app);
            img.setImageBitmap(bitmap);
            img.setAdjustViewBounds(true);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Caps the image at 62% of screen height, and adjustViewBounds lets the view shrink to
            // the scaled image.
            int maxHeight = Math.round(dm.heightPixels * 0.62f);
            img.setMaxHeight(maxHeight);

            FrameLayout wrap = new FrameLayout(app);
            GradientDrawable card = new GradientDrawable();
            card.setColor(0xF20F1115); // card oscura
            card.setCornerRadius(dm.density * 18);
            card.setStroke(Math.round(dm.density * 2), 0xFF2C313C); // borde gris
            wrap.setBackground(card);
            wrap.setClipToOutline(true);
            wrap.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);
            wrap.addView(img, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            wrap.setOnClickListener(v -> hideNow());

            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // Not focusable, so keys and input focus stay with the app underneath while the card
            // shows.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(width,
                    WindowManager.LayoutParams.WRAP_CONTENT, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.y = Math.round(dm.density * 36);
            try {
                wm.addView(wrap, lp);
                current = wrap;
                // Never less than three seconds: seconds 0 or 1 gives 3000 ms, and 12 gives 12000
                // ms.
                main.postDelayed(autoHide, Math.max(3, seconds) * 1000L);
            } catch (Exception ignored) {
            }
        });
    }

    static void hide() {
        main.post(OverlayCard::hideNow);
    }

    private static void hideNow() {
        main.removeCallbacks(autoHide);
        if (current == null) return;
        try {
            ((WindowManager) current.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(current);
        } catch (Exception ignored) {
        }
        current = null;
    }
}
