/*
 * Tests the receiver's Bluetooth side: the state that startReceiver reports for the bt channel as
 * permission and adapter change, and which requests BtLink.Server answers. The server test drives
 * each connection by hand through Robolectric's shadow server socket, taken from the server's
 * private field, so every exchange is a new connected socket.
 */
package com.brarevik.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BtLinkTest extends HostCase {
    @Test
    public void stateFollowsPermissionAndAdapter() throws Exception {
        // Without BLUETOOTH_CONNECT the state reads "sin permiso", and the call asks for that
        // permission, which the grant line then names.
        assertEquals("sin permiso", call("startReceiver", "{\"channel\":\"bt\"}").getJSONObject("resolve").getString("bt"));
        assertEquals("android.permission.BLUETOOTH_CONNECT", host("grant", "").getJSONArray("permissions").getString(0));
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        // With the permission granted, a switched-off adapter reads "apagado".
        shadowOf(a).setEnabled(false);
        assertEquals("apagado", call("startReceiver", "{\"channel\":\"bt\"}").getJSONObject("resolve").getString("bt"));
    }

    /**
     * Closing the fed input ends the stream that the server reads. After a 500 ms pause whatever
     * the server wrote is returned, so an empty string means no reply in that time.
     */
    private String exchange(BtLink.Server server, BluetoothAdapter a, String request) throws Exception {
        BluetoothSocket s = shadowOf((BluetoothServerSocket) ReflectionHelpers.getField(server, "server"))
                .deviceConnected(a.getRemoteDevice("00:11:22:33:44:55"));
        OutputStream in = shadowOf(s).getInputStreamFeeder();
        in.write(request.getBytes(StandardCharsets.UTF_8));
        in.close();
        InputStream reply = shadowOf(s).getOutputStreamSink();
        Thread.sleep(500);
        return new String(reply.readNBytes(reply.available()), StandardCharsets.UTF_8);
    }

    @Test
    public void serverAnswersOnlyAWholeShotWithTheRightKey() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        shadowOf(a).setEnabled(true);
        List<String> got = new ArrayList<>();
        BtLink.Server server = new BtLink.Server("1234", (bytes, mime, test) -> got.add(new String(bytes) + test));
        server.start(RuntimeEnvironment.getApplication());
        // A wrong key gets NO. A wrong first word, a zero length, and a length of 9 with only 3
        // bytes get no reply. Only the whole request with key 1234 and test flag 1 gets OK.
        assertEquals("NO\n", exchange(server, a, "LOMAS 9999 3 0\nabc"));
        assertEquals("", exchange(server, a, "HELLO 1234 3 0\nabc"));
        assertEquals("", exchange(server, a, "LOMAS 1234 0 0\n"));
        assertEquals("", exchange(server, a, "LOMAS 1234 9 0\nabc"));
        assertEquals("OK\n", exchange(server, a, "LOMAS 1234 3 1\nabc"));
        Thread.sleep(500);
        server.stop();
        // The handler stores the text followed by the flag, so this single entry shows that only
        // the accepted request reached it.
        assertEquals(List.of("abctrue"), got);
    }
}
