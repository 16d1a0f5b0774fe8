/*
 * Shows a high-importance notification for the latest result, always under the same id so each
 * call replaces the previous one. The channel is created on every call, so no earlier setup is
 * needed, and a tap opens MainActivity.
 */
package com.brarevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

/** Notificación con el veredicto de la última foto; al tocarla abre la app. */
final class VerdictNotifier {
    static final String CHANNEL = "lomas_verdict";
    /**
     * Reusing this single id is what lets a later notification replace the earlier one.
     */
    static final int ID = 4201;
    // color por nivel: 0 bien, 1 duda, 2 o más mal; -1 sin nivel
    private static final int[] LEVEL_COLORS = { 0xFF22C55E, 0xFFF59E0B, 0xFFEF4444 };

    private VerdictNotifier() {}

    /**
     * update maps to setOnlyAlertOnce, so a refresh of the shown result stays silent while a new
     * result alerts.
     */
    static void show(Context ctx, String title, String text, int level, Bitmap img, boolean update) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Resultados",
                NotificationManager.IMPORTANCE_HIGH));
        Intent open = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A negative level uses the fallback colour. Levels of 2 or more use the last entry, so
        // level 5 picks index 2.
        Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setColor(level < 0 ? 0xFFFF7A1A : LEVEL_COLORS[Math.min(level, 2)])
                .setAutoCancel(true)
                // una actualización reemplaza la anterior sin volver a sonar
                .setOnlyAlertOnce(update)
                .setContentIntent(PendingIntent.getActivity(ctx, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // An image turns into the large icon plus an expanded picture. Without one, BigTextStyle
        // shows the full text when expanded.
        if (img != null) {
            b.setLargeIcon(img).setStyle(new Notification.BigPictureStyle().bigPicture(img));
        } else {
            b.setStyle(new Notification.BigTextStyle().bigText(text));
        }
        nm.notify(ID, b.build());
    }
}
