/*
 * Runs a LAN receiver for image uploads through three threads started by start(). A TCP loop
 * serves a tiny HTTP protocol, a UDP loop answers PIN-tagged discovery probes with the HTTP port,
 * and a beacon loop broadcasts that port every two seconds. Each accepted connection gets its own
 * thread, which parses headers, checks the PIN and hands the body to the Listener. The volatile
 * running flag is shared by all loops; stop() clears it and closes both sockets, so blocked accept
 * and receive calls fail and their loops exit.
 */
package com.brarevik.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LanReceiver {
    public interface Listener {
        void onShot(byte[] bytes, String mime, boolean test);
    }

    public static final int HTTP_PORT = 8765; // para fotos
    public static final int UDP_PORT = 8766;  // respuesta al grito del panel
    public static final int BEACON_PORT = 8767; // las anuncia sola (modo "buscar")
    private final String pin;
    private final Listener listener;
    private volatile boolean running;
    private ServerSocket server;
    private DatagramSocket udp;
    /**
     * Upper bound on Content-Length, 15 MiB or 15,728,640 bytes; anything larger, zero or negative
     * gets a 413.
     */
    private static final int MAX_BODY = 15 * 1024 * 1024;
    /**
     * System property name; when set, its address replaces the global broadcast and the beacon
     * skips per-interface targets.
     */
    static final String BROADCAST = "lomas.broadcast";

    public LanReceiver(String pin, Listener listener) {
        this.pin = pin;
        this.listener = listener;
    }

    public void start() throws Exception {
        running = true;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(HTTP_PORT));
        new Thread(this::acceptLoop, "lomas-http").start();
        // Created unbound so reuse-address and broadcast can be set first, since reuse-address
        // only takes effect before bind.
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.setBroadcast(true);
        udp.bind(new InetSocketAddress(UDP_PORT));
        new Thread(this::udpLoop, "lomas-udp").start();
        // anuncia la receptora sola cada 2s para que el panel la encuentre sin escanear
        new Thread(this::beaconLoop, "lomas-beacon").start();
    }

    private void beaconLoop() {
        byte[] data = ("LOMAS@" + HTTP_PORT).getBytes(StandardCharsets.UTF_8);
        while (running) {
            // A fresh socket each round, so interfaces that come up or change address are picked
            // up on the next pass.
            try (DatagramSocket s = new DatagramSocket()) {
                s.setBroadcast(true);
                List<InetAddress> targets = new ArrayList<>();
                targets.add(broadcast());
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // Down and loopback interfaces are skipped; when the property is set, every
                    // interface is skipped and only its address is targeted.
                    if (!ni.isUp() || ni.isLoopback() || System.getProperty(BROADCAST) != null) continue;
                    for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                        InetAddress b = ia.getBroadcast();
                        if (b != null) targets.add(b);
                    }
                }
                for (InetAddress t : targets) {
                    try { s.send(new DatagramPacket(data, data.length, t, BEACON_PORT)); }
                    catch (Exception ignored) { }
                }
            } catch (Exception ignored) { }
            // Interrupting the thread ends the loop; otherwise stop() is noticed within about two
            // seconds.
            try { Thread.sleep(2000); } catch (InterruptedException e) { break; }
        }
    }

    /** La difusión va a 255.255.255.255, o adonde apunte la propiedad lomas.broadcast. */
    static InetAddress broadcast() throws Exception {
        return InetAddress.getByName(System.getProperty(BROADCAST, "255.255.255.255"));
    }

    public void stop() {
        running = false;
        // Closing makes the blocked accept in acceptLoop throw, and with running false that loop
        // breaks.
        try { if (server != null) server.close(); } catch (Exception ignored) { }
        try { if (udp != null) udp.close(); } catch (Exception ignored) { }
    }

    private void udpLoop() {
        // Reused for every datagram; bytes past 256 are cut off, so a longer probe can't match.
        byte[] buf = new byte[256];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p); // bloquea hasta que el panel grita "LOMAS?PIN"
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
                // After trimming, with PIN 1234 only "LOMAS?1234" matches, and "LOMAS!8765" goes
                // back to the probe's source address and port.
                if (msg.equals("LOMAS?" + pin)) {
                    byte[] reply = ("LOMAS!" + HTTP_PORT).getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(reply, reply.length, p.getAddress(), p.getPort()));
                }
            } catch (Exception e) {
                if (!running) break;
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                new Thread(() -> handle(s), "lomas-req").start();
            } catch (Exception e) {
                if (!running) break;
            }
        }
    }

    private void handle(Socket s) {
        try (Socket sock = s) {
            // Ten seconds without data makes a read throw; the outer catch then closes the socket
            // with no reply.
            sock.setSoTimeout(10000);
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // c2, c1 and c0 hold the three previous bytes; the header ends when they and b read 13
            // 10 13 10 (CR LF CR LF).
            int b, c2 = 0, c1 = 0, c0 = 0;
            while ((b = in.read()) != -1) {
                head.write(b);
                if (c2 == 13 && c1 == 10 && c0 == 13 && b == 10) break;
                if (head.size() > 16384) { reply(out, 431, "headers"); return; }
                c2 = c1; c1 = c0; c0 = b;
            }
            String[] lines = head.toString("UTF-8").split("\r\n");
            if (lines.length == 0) return;
            String[] req = lines[0].split(" ");
            if (req.length < 2) { reply(out, 400, "bad"); return; }
            Map<String, String> h = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                // Names are lowercased and a later duplicate overwrites an earlier one; lines with
                // no colon, or one at the start, are dropped.
                if (colon > 0) h.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
            String method = req[0], path = req[1];

            if (method.equals("GET") && path.equals("/ping")) { reply(out, 200, "LOMAS"); return; }

            if (!(method.equals("POST") && path.equals("/shot"))) { reply(out, 404, "no"); return; }
            if (!pin.equals(h.get("x-pin"))) { reply(out, 403, "codigo"); return; }
            // A non-numeric Content-Length throws here, and the connection closes with no
            // response.
            int length = Integer.parseInt(h.getOrDefault("content-length", "0"));
            if (length <= 0 || length > MAX_BODY) { reply(out, 413, "tamano"); return; }
            byte[] body = new byte[length];
            int read = 0;
            // A read may return fewer bytes than asked, so this loops until the declared length or
            // end of stream.
            while (read < length) {
                int n = in.read(body, read, length - read);
                if (n < 0) break;
                read += n;
            }
            if (read < length) { reply(out, 400, "incompleto"); return; }
            // The 200 is written before the listener runs, so the sender doesn't wait on
            // processing; the socket stays open until onShot returns.
            reply(out, 200, "ok");
            listener.onShot(body, h.getOrDefault("content-type", "image/jpeg"), "1".equals(h.get("x-test")));
        } catch (Exception ignored) {
        }
    }

    private static void reply(OutputStream out, int code, String text) throws Exception {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + " X\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
