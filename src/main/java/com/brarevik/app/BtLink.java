package com.brarevik.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Enlace Bluetooth RFCOMM. Cada conexión envía el encabezado
 * LOMAS &lt;clave&gt; &lt;bytes&gt; &lt;0|1&gt; seguido de la foto.
 */
public class BtLink {
  public static final UUID SERVICE_UUID =
      UUID.fromString("6f3b1e2a-8c4d-4b7e-9a51-2d4c8e7f1a90");
  /**
   * Cap on photo size: 15 * 1024 * 1024 = 15,728,640 bytes. A declared length of zero, less, or
   * more than this closes the connection with no reply.
   */
  private static final int MAX_BODY = 15 * 1024 * 1024;

  /**
   * Below API 31 no runtime check is made, so the result is always true there.
   */
  static boolean permitted(Context c) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        || c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            == PackageManager.PERMISSION_GRANTED;
  }

  static BluetoothAdapter adapter(Context c) {
    BluetoothManager bm = c.getSystemService(BluetoothManager.class);
    return bm == null ? null : bm.getAdapter();
  }

  static String state(Context c) {
    if (!permitted(c)) return "sin permiso";
    BluetoothAdapter a = adapter(c);
    if (a == null) return "no disponible";
    return a.isEnabled() ? "ok" : "apagado";
  }

  /** Recibe las fotos que entran por Bluetooth. */
  public static class Server {
    private final String pin;
    private final LanReceiver.Listener listener;
    private BluetoothServerSocket server;
    private volatile boolean running;

    Server(String pin, LanReceiver.Listener listener) {
      this.pin = pin;
      this.listener = listener;
    }

    void start(Context c) throws Exception {
      server = adapter(c).listenUsingRfcommWithServiceRecord(
          "Verificacion de Lomas", SERVICE_UUID);
      running = true;
      new Thread(this::acceptLoop, "lomas-bt").start();
    }

    void stop() {
      running = false;
      try {
        if (server != null) server.close();
      } catch (Exception ignored) {}
    }

    private void acceptLoop() {
      while (running) {
        try {
          BluetoothSocket s = server.accept();
          // Each connection gets its own thread, so a slow sender does not hold up accept.
          new Thread(() -> handle(s), "lomas-bt-req").start();
        } catch (Exception e) {
          // Any accept failure ends the loop, including the one caused by close in stop.
          return;
        }
      }
    }

    private void handle(BluetoothSocket s) {
      try {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        String header = readLine(in);
        String[] parts = header.split(" ");
        // A short header or wrong prefix closes silently. Only a wrong key gets NO.
        if (parts.length < 4 || !parts[0].equals("LOMAS")) return;
        if (!parts[1].equals(pin)) {
          out.write("NO\n".getBytes(StandardCharsets.UTF_8));
          out.flush();
          return;
        }
        int len = Integer.parseInt(parts[2]);
        if (len <= 0 || len > MAX_BODY) return;
        byte[] jpeg = new byte[len];
        int got = 0;
        // read can return fewer bytes than asked. The loop runs until len bytes arrive or the
        // stream ends. A short body closes without OK.
        while (got < len) {
          int r = in.read(jpeg, got, len - got);
          if (r < 0) break;
          got += r;
        }
        if (got < len) return;
        // OK goes out before onShot runs. An exception in onShot is swallowed, and the sender has
        // already seen OK.
        out.write("OK\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        Thread.sleep(300);
        // Only the literal "1" sets the flag. Any other value means false.
        listener.onShot(jpeg, "image/jpeg", parts[3].equals("1"));
      } catch (Exception ignored) {
      } finally {
        try { s.close(); } catch (Exception ignored) {}
      }
    }
  }

  static String readLine(InputStream in) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != -1 && b != '\n') {
      buf.write(b);
      // Stops at a newline, at end of stream, or once 257 bytes are buffered. trim also drops a
      // trailing carriage return.
      if (buf.size() > 256) break;
    }
    return buf.toString("UTF-8").trim();
  }
}
