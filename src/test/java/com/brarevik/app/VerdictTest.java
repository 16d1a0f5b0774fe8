/*
 * Tests notifyVerdict, which posts a notification with an optional picture and can show a card
 * window for some seconds, and showCardPreview, which shows a card again.
 */
package com.brarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class VerdictTest extends HostCase {
    private JSONArray notifications() throws Exception {
        return host("notifications", "").getJSONArray("notifications");
    }

    private int windows() throws Exception {
        return host("windows", "").getJSONArray("windows").length();
    }

    @Test
    public void notifiesAndShowsTheCard() throws Exception {
        // The image is valid base64, so the notification has a picture, and this maps URL is kept
        // in ShotSenderService.lastMapsUrl.
        call("notifyVerdict", "{\"title\":\"Lomas\",\"text\":\"Va bien\",\"level\":0,\"image\":\"" + PNG
                + "\",\"mapsUrl\":\"https://www.google.com/maps/dir/1\"}");
        JSONObject n = notifications().getJSONObject(0);
        assertEquals("Lomas", n.getString("title"));
        assertEquals("Va bien", n.getString("text"));
        assertTrue(n.getBoolean("picture"));
        assertEquals("https://www.google.com/maps/dir/1", ShotSenderService.lastMapsUrl);
        host("overlays", "\"allowed\":true");
        // The update replaces the single notification. An image that is not base64 leaves it with
        // no picture, and the example.com URL is not kept.
        call("notifyVerdict", "{\"title\":\"Lomas 2\",\"text\":\"Cambió\",\"update\":true,\"image\":\"no base64!\","
                + "\"mapsUrl\":\"https://example.com/x\",\"showCard\":true,\"card\":\"" + PNG + "\",\"cardSeconds\":5}");
        JSONArray all = notifications();
        assertEquals(1, all.length());
        assertEquals("Cambió", all.getJSONObject(0).getString("text"));
        assertFalse(all.getJSONObject(0).getBoolean("picture"));
        assertEquals("https://www.google.com/maps/dir/1", ShotSenderService.lastMapsUrl);
        int withCard = windows();
        // Six seconds of app time outlast the five-second card, so one window fewer remains, and
        // the preview brings it back.
        host("wait", "\"ms\":6000,\"realMs\":100");
        assertEquals(withCard - 1, windows());
        call("showCardPreview", "{\"card\":\"" + PNG + "\"}");
        assertEquals(withCard, windows());
    }
}
