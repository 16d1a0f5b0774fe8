/*
 * Tests the floating capture bubble through the page host. Starting it needs overlay permission, a
 * running sender and the user's screen-capture consent. A tap on it opens a fan whose items act on
 * the captured screen, and progress then shows as text in its window. A long press opens a menu to
 * pause or resume capture, hide the bubble for a minute or remove it. Windows that the app adds
 * are read back as lists of their texts, and window 1 is the bubble in these tests.
 */
package com.brarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Base64;

public class BubbleTest extends HostCase {
    /**
     * Joins every window's texts and descriptions into one JSON string, so a test can look for a
     * label in any window.
     */
    private String windows() throws Exception {
        return host("windows", "").getJSONArray("windows").toString();
    }

    /**
     * The sender is started twice because the first call only asks for a permission, which the
     * grant line answers. startBubble's result is read with await after the consent line, since
     * the consent is what settles it.
     */
    private void bubbleOn() throws Exception {
        call("requestOverlayPermission", "{}");
        host("overlays", "\"allowed\":true");
        call("startSender", "{\"pin\":\"1\",\"channel\":\"local\"}");
        host("grant", "");
        call("startSender", "{\"pin\":\"1\",\"channel\":\"local\"}");
        call("startBubble", "{}");
        host("consent", "\"ok\":true");
        assertTrue(await("method", "startBubble", 3000).getJSONObject("resolve").getBoolean("ok"));
        assertTrue(call("getSenderStatus", "{}").getJSONObject("resolve").getBoolean("bubbleOn"));
    }

    @Test
    public void analyzeCapturesTheScreenForThePage() throws Exception {
        bubbleOn();
        // Sets the frame that the screen capture will yield; PNGFILE becomes the temporary PNG
        // that each test writes.
        host("screen", "\"file\":\"PNGFILE\"");
        // Window 1 is the bubble: a plain tap opens its fan, and "Aquí" sends the analyze action
        // to the page.
        host("tap", "\"window\":1");
        host("tap", "\"text\":\"Aquí\"");
        assertEquals("analyze", await("event", "bubbleAction", 3000).getJSONObject("data").getString("action"));
        // The capture reaches the page as a base64 JPEG in a shot event; this waits up to 5 s for
        // capture and encoding.
        JSONObject shot = await("event", "shot", 5000).getJSONObject("data");
        byte[] jpeg = Base64.getDecoder().decode(shot.getString("data"));
        Bitmap seen = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // the loaded frame's colour, 0ac81e, within JPEG's error
        int c = seen.getPixel(seen.getWidth() / 2, seen.getHeight() / 2);
        assertTrue(Math.abs(Color.red(c) - 0x0a) + Math.abs(Color.green(c) - 0xc8) + Math.abs(Color.blue(c) - 0x1e) < 24);
        assertFalse(shot.getBoolean("inApp"));
        // Each progress call rewrites the bubble's label. A value, done with a colour, and error
        // each show their text, and an error also adds the retry hint.
        call("progress", "{\"text\":\"Mirando\",\"value\":0.4}");
        assertTrue(windows().contains("Mirando"));
        call("progress", "{\"text\":\"Listo\",\"done\":true,\"color\":\"#22C55E\"}");
        assertTrue(windows().contains("Listo"));
        call("progress", "{\"text\":\"Falló\",\"error\":true}");
        assertTrue(windows().contains("Falló · toca para reintentar"));
        // resetBubble answers ok only while the bubble runs; after stopBubble and a short wait
        // both it and bubbleOn turn false.
        assertTrue(call("resetBubble", "{}").getJSONObject("resolve").getBoolean("ok"));
        call("stopBubble", "{}");
        host("wait", "\"ms\":100");
        assertFalse(call("getSenderStatus", "{}").getJSONObject("resolve").getBoolean("bubbleOn"));
        assertFalse(call("resetBubble", "{}").getJSONObject("resolve").getBoolean("ok"));
    }

    @Test
    public void startNeedsOverlaySenderAndConsent() throws Exception {
        // Each requirement is checked in order. With no overlays the rejection is "overlay", and
        // with overlays but no sender it is the Activar hint. With both, a refused consent
        // resolves ok false.
        assertEquals("overlay", call("startBubble", "{}").getString("reject"));
        call("requestOverlayPermission", "{}");
        host("overlays", "\"allowed\":true");
        assertEquals("Primero toca Activar.", call("startBubble", "{}").getString("reject"));
        call("startSender", "{\"pin\":\"1\",\"channel\":\"local\"}");
        host("grant", "");
        call("startSender", "{\"pin\":\"1\",\"channel\":\"local\"}");
        call("startBubble", "{}");
        host("consent", "\"ok\":false");
        assertFalse(await("method", "startBubble", 3000).getJSONObject("resolve").getBoolean("ok"));
    }

    @Test
    public void pauseResumeAndOff() throws Exception {
        bubbleOn();
        // A long press opens the bubble's menu, which offers whichever of pause or resume the
        // capture state allows.
        host("tap", "\"window\":1,\"long\":true");
        host("tap", "\"text\":\"Pausar captura\"");
        host("tap", "\"window\":1,\"long\":true");
        host("tap", "\"text\":\"Reanudar captura\"");
        // Resuming asks for consent again; refusing leaves capture paused, so the menu still
        // offers Reanudar.
        host("consent", "\"ok\":false");
        host("tap", "\"window\":1,\"long\":true");
        assertTrue(windows().contains("Reanudar captura"));
        host("tap", "\"text\":\"Reanudar captura\"");
        host("consent", "\"ok\":true");
        host("tap", "\"window\":1,\"long\":true");
        assertTrue(windows().contains("Pausar captura"));
        // Hiding takes the bubble out of reach of taps. Then 61 s of app time, only 100 ms of it
        // real, brings it back.
        host("tap", "\"text\":\"Ocultar 1 minuto\"");
        assertFalse(host("tap", "\"window\":1,\"long\":true").getBoolean("tapped"));
        host("wait", "\"ms\":61000,\"realMs\":100");
        assertTrue(host("tap", "\"window\":1,\"long\":true").getBoolean("tapped"));
        // Removing the button ends the bubble, as bubbleOn false then shows.
        host("tap", "\"text\":\"Quitar el botón\"");
        assertFalse(call("getSenderStatus", "{}").getJSONObject("resolve").getBoolean("bubbleOn"));
    }
}
