/*
 * Tests the Wi-Fi receiver over real loopback sockets: HTTP posts to /shot checked by the X-Pin
 * header and by size, a /ping check, UDP queries on port 8766 and a beacon heard on 8767. A good
 * post becomes a shot event on the page, and a test post arrives flagged with no image.
 */
package com.brarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class WifiReceiverTest extends HostCase {
    /**
     * Posts to /shot on the default port 8765 and returns the status; the body field is either a
     * file or a body text.
     */
    private int post(String headers, String body) throws Exception {
        return host("http", "\"method\":\"POST\",\"path\":\"/shot\",\"headers\":{" + headers + "}," + body)
                .getInt("status");
    }

    @Test
    public void receivesShotsAndAnswersTheSender() throws Exception {
        assertEquals(8765, call("startReceiver", "{\"pin\":\"1234\",\"channel\":\"wifi\"}")
                .getJSONObject("resolve").getInt("port"));
        assertTrue(call("getInfo", "{}").getJSONObject("resolve").getBoolean("receiving"));
        assertEquals(200, post("\"X-Pin\":\"1234\",\"Content-Type\":\"image/png\"", "\"file\":\"PNGFILE\""));
        JSONObject shot = await("event", "shot", 3000).getJSONObject("data");
        assertEquals(PNG, shot.getString("data"));
        assertEquals("image/png", shot.getString("mime"));
        // /ping answers LOMAS. A UDP query with the right pin is answered with the HTTP port,
        // 8765, and the beacon names the same port.
        assertEquals("LOMAS", host("http", "\"path\":\"/ping\"").getString("body"));
        assertEquals("LOMAS!8765", host("udp", "\"text\":\"LOMAS?1234\"").getString("reply"));
        assertEquals("LOMAS@8765", host("listen", "\"port\":8767").getString("heard"));
        call("stopReceiver", "{}");
        assertFalse(call("getInfo", "{}").getJSONObject("resolve").getBoolean("receiving"));
    }

    @Test
    public void refusesWrongPinAndBadRequests() throws Exception {
        call("startReceiver", "{\"pin\":\"1234\"}");
        // A wrong pin gets 403 and an unknown path 404. An empty body and a declared length of
        // 16000000 both get 413, and a declared 100 bytes with only 5 sent gets 400.
        assertEquals(403, post("\"X-Pin\":\"9999\"", "\"file\":\"PNGFILE\""));
        assertEquals(404, host("http", "\"path\":\"/other\"").getInt("status"));
        assertEquals(413, post("\"X-Pin\":\"1234\"", "\"body\":\"\""));
        assertEquals(413, post("\"X-Pin\":\"1234\",\"Content-Length\":\"16000000\"", "\"body\":\"x\""));
        assertEquals(400, post("\"X-Pin\":\"1234\",\"Content-Length\":\"100\"", "\"body\":\"short\""));
        assertNone("event", "shot");
        // A query with the wrong pin gets no reply within the 1.5 s timeout.
        assertTrue(host("udp", "\"text\":\"LOMAS?9999\"").isNull("reply"));
        // a test shot reaches the page marked as a test, without the image
        assertEquals(200, post("\"X-Pin\":\"1234\",\"X-Test\":\"1\"", "\"file\":\"PNGFILE\""));
        JSONObject test = await("event", "shot", 3000).getJSONObject("data");
        assertTrue(test.getBoolean("test"));
        assertFalse(test.has("data"));
    }
}
