package com.brarevik.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Panel de atajos: atrás, inicio, recientes y las apps rápidas. Va dentro del abanico de la
 * burbuja de captura ("together") o en la burbuja propia de ShortcutService ("separate").
 */
final class ShortcutDock {
    interface Listener { void onChoice(String action); }

    static final String APP = "app:";

    private ShortcutDock() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("lomas_sender", Context.MODE_PRIVATE);
    }

    static boolean on(Context ctx) { return prefs(ctx).getBoolean("shortcutsOn", false); }

    static void setOn(Context ctx, boolean on) { prefs(ctx).edit().putBoolean("shortcutsOn", on).apply(); }

    static boolean allowed(Context ctx) { return prefs(ctx).getBoolean("shortcutsAllowed", true); }

    static void setAllowed(Context ctx, boolean allowed) {
        prefs(ctx).edit().putBoolean("shortcutsAllowed", allowed).apply();
    }

    static boolean together(Context ctx) {
        return "together".equals(prefs(ctx).getString("shortcutsMode", "together"));
    }

    static void setMode(Context ctx, String mode) { prefs(ctx).edit().putString("shortcutsMode", mode).apply(); }

    /** Arma el panel; deja su ancho y alto en píxeles en size[0] y size[1]. */
    static View build(Context ctx, boolean right, int[] size, Listener listener) {
        float d = ctx.getResources().getDisplayMetrics().density;
        int btn = Math.round(46 * d), pad = Math.round(6 * d);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(pad, pad, pad, pad);
        // junto a una burbuja del lado derecho, los botones de navegación quedan a la derecha
        if (right) row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF2151922);
        bg.setCornerRadius(18 * d);
        bg.setStroke(Math.round(d), 0xFF2E3543);
        row.setBackground(bg);
        String[][] nav = { { "back", Icon.BACK, "Atrás" }, { "home", Icon.HOME, "Inicio" },
                { "recents", Icon.RECENTS, "Recientes" } };
        for (String[] n : nav) {
            ImageView b = new ImageView(ctx);
            b.setImageDrawable(new Icon(n[1], 0xFFEEF1F6));
            b.setPadding(Math.round(12 * d), Math.round(12 * d), Math.round(12 * d), Math.round(12 * d));
            add(row, b, n[0], n[2], btn, listener);
        }
        List<String> apps = QuickApps.chosen(ctx);
        for (String pkg : apps) {
            ImageView b = new ImageView(ctx);
            b.setImageDrawable(QuickApps.icon(ctx, pkg));
            b.setPadding(pad, pad, pad, pad);
            add(row, b, APP + pkg, QuickApps.label(ctx, pkg), btn, listener);
        }
        size[0] = btn * (3 + apps.size()) + pad * 2;
        size[1] = btn + pad * 2;
        return row;
    }

    private static void add(LinearLayout row, ImageView b, String action, String label, int btn,
            Listener listener) {
        b.setContentDescription(label);
        b.setOnClickListener(v -> listener.onChoice(action));
        row.addView(b, new LinearLayout.LayoutParams(btn, btn));
    }

    /** Ejecuta una opción del panel; false si la acción no es del panel. */
    static boolean act(Context ctx, String action) {
        if (action.startsWith(APP)) {
            QuickApps.launch(ctx, action.substring(APP.length()));
            return true;
        }
        if (!action.equals("back") && !action.equals("home") && !action.equals("recents")) return false;
        if (NavService.act(action)) return true;
        // sin el asistente de navegación: inicio igual funciona; atrás y recientes piden activarlo
        if (action.equals("home")) {
            QuickApps.home(ctx);
        } else {
            ctx.startActivity(new Intent(ctx, MainActivity.class).putExtra("openNavSetup", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        return true;
    }
}
