package com.brarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class BubbleTest extends HostCase {
    private String windows() throws Exception {
        return host("windows", "").getJSONArray("windows").toString();
    }

    private void bubbleOn() throws Exception {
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
        host("screen", "\"file\":\"PNGFILE\"");
        host("tap", "\"window\":1");
        host("tap", "\"text\":\"Aquí\"");
        assertEquals("analyze", await("event", "bubbleAction", 3000).getJSONObject("data").getString("action"));
        JSONObject shot = await("event", "shot", 5000).getJSONObject("data");
        assertTrue(shot.getString("data").startsWith("/9j/"));
        assertFalse(shot.getBoolean("inApp"));
        call("progress", "{\"text\":\"Mirando\",\"value\":0.4}");
        assertTrue(windows().contains("Mirando"));
        call("progress", "{\"text\":\"Listo\",\"done\":true,\"color\":\"#22C55E\"}");
        assertTrue(windows().contains("Listo"));
        call("progress", "{\"text\":\"Falló\",\"error\":true}");
        assertTrue(windows().contains("Falló · toca para reintentar"));
        assertTrue(call("resetBubble", "{}").getJSONObject("resolve").getBoolean("ok"));
        call("stopBubble", "{}");
        host("wait", "\"ms\":100");
        assertFalse(call("getSenderStatus", "{}").getJSONObject("resolve").getBoolean("bubbleOn"));
        assertFalse(call("resetBubble", "{}").getJSONObject("resolve").getBoolean("ok"));
    }

    @Test
    public void startNeedsOverlaySenderAndConsent() throws Exception {
        assertEquals("overlay", call("startBubble", "{}").getString("reject"));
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
        host("tap", "\"window\":1,\"long\":true");
        host("tap", "\"text\":\"Pausar captura\"");
        host("tap", "\"window\":1,\"long\":true");
        host("tap", "\"text\":\"Reanudar captura\"");
        host("consent", "\"ok\":false");
        host("tap", "\"window\":1,\"long\":true");
        assertTrue(windows().contains("Reanudar captura"));
        host("tap", "\"text\":\"Reanudar captura\"");
        host("consent", "\"ok\":true");
        host("tap", "\"window\":1,\"long\":true");
        assertTrue(windows().contains("Pausar captura"));
        host("tap", "\"text\":\"Ocultar 1 minuto\"");
        host("wait", "\"ms\":61000,\"realMs\":100");
        host("tap", "\"window\":1,\"long\":true");
        host("tap", "\"text\":\"Quitar el botón\"");
        assertFalse(call("getSenderStatus", "{}").getJSONObject("resolve").getBoolean("bubbleOn"));
    }
}
