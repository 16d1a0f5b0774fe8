/*
 * Tests the sender end to end on one device, with the receiver running in the same app and
 * delivering to the page as shot events. Each test starts the sender on a channel (wifi, local or
 * bt), then adds a screenshot to the media store through a host line, and checks what the page
 * receives. The sender's counters, found host and status text are read through getSenderStatus.
 */
package com.brarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SenderTest extends HostCase {
    private JSONObject status() throws Exception {
        return call("getSenderStatus", "{}").getJSONObject("resolve");
    }

    /**
     * When the first answer reports needPermission, the grant line grants what was last requested
     * and the second call must report started.
     */
    private void startSender(String options) throws Exception {
        if (call("startSender", options).getJSONObject("resolve").optBoolean("needPermission")) {
            host("grant", "");
            assertTrue(call("startSender", options).getJSONObject("resolve").getBoolean("started"));
        }
    }

    @Test
    public void findsTheWifiReceiverAndSendsEachScreenshot() throws Exception {
        // sendTest is refused until the sender runs.
        assertEquals("Primero activa el envío.", call("sendTest", "{}").getString("reject"));
        call("startReceiver", "{\"pin\":\"1234\",\"channel\":\"wifi\"}");
        // An empty host makes the sender look for the receiver itself; the status later shows it
        // found 127.0.0.1.
        startSender("{\"pin\":\"1234\",\"host\":\"\",\"channel\":\"wifi\"}");
        host("screenshot", "\"file\":\"PNGFILE\"");
        // The shot carries the image as base64, equal to the PNG text that the file was written
        // from.
        assertEquals(PNG, await("event", "shot", 8000).getJSONObject("data").getString("data"));
        // the receiver answers the sender before it hands the shot on, so the sender counts just after
        host("wait", "\"ms\":300");
        JSONObject s = status();
        // One screenshot was detected in the media store and one counted as sent.
        assertEquals(1, s.getInt("detected"));
        assertEquals(1, s.getInt("sent"));
        assertEquals("127.0.0.1", s.getString("host"));
        // A test shot arrives flagged test, and resendLast sends the last screenshot again with
        // its data.
        call("sendTest", "{}");
        assertTrue(await("event", "shot", 5000).getJSONObject("data").getBoolean("test"));
        call("resendLast", "{}");
        assertEquals(PNG, await("event", "shot", 5000).getJSONObject("data").getString("data"));
        call("stopSender", "{}");
        assertFalse(status().getBoolean("running"));
    }

    @Test
    public void findsTheReceiverByItsBeaconWhenNoneAnswers() throws Exception {
        startSender("{\"pin\":\"1234\",\"host\":\"\",\"channel\":\"wifi\"}");
        host("screenshot", "\"file\":\"PNGFILE\"");
        // the sender has asked by broadcast before the receiver starts, so only the beacon finds it
        host("wait", "\"ms\":300");
        // The screenshot is detected even though no receiver was there to take it.
        assertEquals(1, status().getInt("detected"));
        call("startReceiver", "{\"pin\":\"1234\",\"channel\":\"wifi\"}");
        // Waits up to 8 s for the beacon to lead the sender to the receiver that has just started.
        assertEquals(PNG, await("event", "shot", 8000).getJSONObject("data").getString("data"));
    }

    @Test
    public void otherImagesAndRefusedPinsSendNothing() throws Exception {
        call("startReceiver", "{\"pin\":\"1234\"}");
        startSender("{\"pin\":\"9999\",\"host\":\"127.0.0.1\",\"channel\":\"wifi\"}");
        // The image lies in DCIM/Camera, not under Pictures/Screenshots/, and the detected count
        // of 0 shows it is ignored.
        host("screenshot", "\"file\":\"PNGFILE\",\"name\":\"IMG_1.png\",\"path\":\"DCIM/Camera/\"");
        host("wait", "\"ms\":500");
        assertEquals(0, status().getInt("detected"));
        // A test shot with pin 9999 is refused by the receiver: no shot event arrives, and the
        // status names the refusal.
        call("sendTest", "{}");
        host("wait", "\"ms\":1000");
        assertNone("event", "shot");
        assertEquals("La receptora rechazó el código", status().getString("status"));
    }

    @Test
    public void localChannelHandsTheShotToThisPage() throws Exception {
        // The local channel needs no receiver: the shot goes straight to this page, flagged local.
        startSender("{\"pin\":\"1\",\"channel\":\"local\"}");
        host("screenshot", "\"file\":\"PNGFILE\",\"name\":\"captura.png\"");
        JSONObject shot = await("event", "shot", 5000).getJSONObject("data");
        assertTrue(shot.getBoolean("local"));
        assertEquals(PNG, shot.getString("data"));
    }

    @Test
    public void bluetoothLinksTheSenderToTheReceivingPhone() throws Exception {
        // The first bt startReceiver asks for permission. After the grant and a paired phone that
        // offers the service UUID, the second reports ok.
        call("startReceiver", "{\"pin\":\"1234\",\"channel\":\"bt\"}");
        host("grant", "");
        host("linkBluetooth", "");
        assertEquals("ok", call("startReceiver", "{\"pin\":\"1234\",\"channel\":\"bt\"}")
                .getJSONObject("resolve").getString("bt"));
        startSender("{\"pin\":\"1234\",\"channel\":\"bt\"}");
        host("screenshot", "\"file\":\"PNGFILE\"");
        // The page host joins the sender's socket to the receiver's server socket, so the shot
        // travels over shadow Bluetooth.
        assertEquals(PNG, await("event", "shot", 8000).getJSONObject("data").getString("data"));
        assertEquals("ok", status().getString("btState"));
    }
}
