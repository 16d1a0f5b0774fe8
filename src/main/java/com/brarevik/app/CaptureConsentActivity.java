package com.brarevik.app;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * La captura de Android sale con un aviso de sistema que no aparece solo.
 * Esta actividad lo dispara y, con la respuesta, arranca el servicio con
 * la burbuja.
 */
public class CaptureConsentActivity extends Activity {
  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    try {
      MediaProjectionManager mpm =
          getSystemService(MediaProjectionManager.class);
      // On API 34 and up, the request is built with a config for the default display.
      Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
          ? mpm.createScreenCaptureIntent(
              MediaProjectionConfig.createConfigForDefaultDisplay())
          : mpm.createScreenCaptureIntent();
      startActivityForResult(intent, 1);
    } catch (Exception e) {
      // If the system request cannot be built or launched, the service is told it was declined so
      // it does not keep waiting.
      ShotSenderService.resumeCancelled();
      finish();
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The service needs both the result code and the returned intent to start capture.
    if (result == RESULT_OK && data != null) {
      ContextCompat.startForegroundService(this,
          new Intent(this, ShotSenderService.class)
              .setAction("com.brarevik.app.BUBBLE_ON")
              .putExtra("code", result)
              .putExtra("data", data));
    } else {
      // Captura rechazada: avisa al servicio
      ShotSenderService.resumeCancelled();
    }
    finish();
    // Finishes with no transition animation.
    overridePendingTransition(0, 0);
  }
}
