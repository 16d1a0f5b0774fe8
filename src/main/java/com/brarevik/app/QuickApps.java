/*
 * Manages up to four user-picked app shortcuts, stored as a comma-separated package list in the
 * "lomas_sender" preferences. installed() lists launchable apps to pick from, save() writes the
 * choice, and chosen() reads it back while dropping apps that no longer have a launcher. label(),
 * icon(), iconPng() and launch() then resolve each package for display and opening, and home()
 * returns to the current home screen.
 */
package com.brarevik.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Accesos rápidos a apps elegidas (hasta 4) sin cambiar el launcher. */
final class QuickApps {
    static final int MAX = 4;
    private static final String KEY = "quickApps";

    private QuickApps() {}

    /** Apps con lanzador instalado, ordenadas por nombre. */
    static List<App> installed(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchers = pm.queryIntentActivities(query, 0);
        List<App> apps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // An app with several launcher activities appears once, under the first label returned;
        // seen.add both tests and records the package.
        for (ResolveInfo ri : launchers) {
            String pkg = ri.activityInfo.packageName;
            // nos excluimos a nosotros mismos
            if (pkg.equals(ctx.getPackageName()) || !seen.add(pkg)) continue;
            apps.add(new App(pkg, String.valueOf(ri.loadLabel(pm))));
        }
        // Locale-aware comparison, so accented labels sort beside unaccented ones instead of by
        // raw character code.
        Collator c = Collator.getInstance(new Locale("es"));
        Collections.sort(apps, (a, b) -> c.compare(a.label, b.label));
        return apps;
    }

    /** Los elegidos, en orden, descartando los que ya no tienen lanzador. */
    static List<String> chosen(Context ctx) {
        String raw = ctx.getSharedPreferences("lomas_sender", Context.MODE_PRIVATE).getString(KEY, "");
        List<String> out = new ArrayList<>();
        PackageManager pm = ctx.getPackageManager();
        for (String pkg : raw.split(",")) {
            pkg = pkg.trim();
            // Blanks and duplicates are skipped: "a, b,,a" yields [a, b].
            if (pkg.isEmpty() || out.contains(pkg)) continue;
            if (pm.getLaunchIntentForPackage(pkg) == null) continue; // desinstalada: se cae sola
            out.add(pkg);
            // The cap applies after filtering, so an uninstalled entry frees its slot for a later
            // stored one.
            if (out.size() == MAX) break;
        }
        return out;
    }

    static void save(Context ctx, List<String> pkgs) {
        List<String> keep = new ArrayList<>();
        for (String pkg : pkgs) {
            // Same dedupe and four-item cap as chosen, applied before joining with commas; order
            // is kept.
            if (pkg != null && !pkg.isEmpty() && !keep.contains(pkg) && keep.size() < MAX) keep.add(pkg);
        }
        ctx.getSharedPreferences("lomas_sender", Context.MODE_PRIVATE)
                .edit().putString(KEY, TextUtils.join(",", keep)).apply();
    }

    static String label(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // Falls back to the package name when the app can't be found.
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (Exception e) { return pkg; }
    }

    /** Icono de una app. Null si ya no está instalada. */
    static Drawable icon(Context ctx, String pkg) {
        try { return ctx.getPackageManager().getApplicationIcon(pkg); }
        catch (Exception e) { return null; }
    }

    /** El icono convertido a png en data-uri. Vacío si no hay icono. */
    static String iconPng(Context ctx, String pkg, int px) {
        Drawable d = icon(ctx, pkg);
        if (d == null) return "";
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // The drawable is stretched to a px-by-px square whatever its own size.
        d.setBounds(0, 0, px, px);
        d.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect; the bitmap is recycled once its
        // bytes are in out.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        bmp.recycle();
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Abre una app. false si no existe o fue desinstalada. */
    static boolean launch(Context ctx, String pkg) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) return false;
        // NEW_TASK is needed when ctx isn't an activity; RESET_TASK_IF_NEEDED makes the launch act
        // like a tap from the launcher.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try { ctx.startActivity(i); return true; } catch (Exception e) { return false; }
    }

    /** Vuelve al inicio sin cambiar el launcher ni la app predeterminada. */
    static void home(Context ctx) {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ctx.startActivity(i); } catch (Exception ignored) { }
    }

    static final class App {
        final String pkg, label;
        App(String pkg, String label) { this.pkg = pkg; this.label = label; }
    }

    /** Parte una lista separada por comas. */
    static List<String> split(String raw) {
        // Copied into an ArrayList so callers can add or remove items; an empty string gives one
        // empty element.
        return new ArrayList<>(Arrays.asList(raw.split(",")));
    }
}
