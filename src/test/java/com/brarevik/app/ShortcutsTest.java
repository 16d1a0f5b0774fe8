/*
 * Tests the shortcuts dock that ShortcutService shows: quick apps plus back and home buttons. In
 * separate mode it has its own Atajos bubble; while the capture bubble runs, the dock moves into
 * that bubble's fan. It also checks that back needs the navigation assistant, and that the service
 * runs again once the app returns to the foreground.
 */
package com.brarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ShortcutsTest extends HostCase {
    private JSONObject status() throws Exception {
        return call("shortcutsStatus", "{}").getJSONObject("resolve");
    }

    @Test
    public void separateBubbleOpensTheDock() throws Exception {
        // Shortcuts are refused until overlays are allowed.
        assertEquals("overlay", call("setShortcuts", "{\"on\":true}").getString("reject"));
        host("overlays", "\"allowed\":true");
        host("install", "\"pkg\":\"com.b.maps\",\"label\":\"Mapas\"");
        call("setQuickApps", "{\"pkgs\":\"com.b.maps\"}");
        call("setShortcutsMode", "{\"mode\":\"separate\"}");
        call("setShortcuts", "{\"on\":true}");
        JSONObject s = status();
        assertTrue(s.getBoolean("on") && s.getBoolean("running"));
        assertEquals("separate", s.getString("mode"));
        host("tap", "\"text\":\"Atajos\"");
        host("tap", "\"text\":\"Atrás\"");
        // without the navigation assistant, back asks the app to set it up
        assertEquals("com.brarevik.app.MainActivity", await("host", "activity", 2000).getString("component"));
        // openNavSetup is true on the first read and false on the next, so the read clears it.
        assertTrue(call("navStatus", "{}").getJSONObject("resolve").getBoolean("openNavSetup"));
        assertFalse(call("navStatus", "{}").getJSONObject("resolve").getBoolean("openNavSetup"));
        host("navConnect", "");
        host("tap", "\"text\":\"Atajos\"");
        host("tap", "\"text\":\"Atrás\"");
        // With the assistant connected, back runs global action 1, Android's GLOBAL_ACTION_BACK.
        assertEquals("[1]", host("globalActions", "").getJSONArray("actions").toString());
        host("tap", "\"text\":\"Atajos\"");
        host("tap", "\"text\":\"Mapas\"");
        // A quick app opens its launcher activity, the pkg.Main that the install line registers.
        assertEquals("com.b.maps.Main", await("host", "activity", 2000).getString("component"));
        call("setShortcutsAllowed", "{\"allowed\":false}");
        // Disallowing removes the Atajos button, so the tap finds nothing.
        assertFalse(host("tap", "\"text\":\"Atajos\"").getBoolean("tapped"));
        call("setShortcuts", "{\"on\":false}");
        assertFalse(status().getBoolean("running"));
    }

    @Test
    public void togetherDockShowsInTheCaptureFanAndServiceComesBackOnResume() throws Exception {
        host("overlays", "\"allowed\":true");
        call("setShortcuts", "{\"on\":true}");
        call("startSender", "{\"pin\":\"1\",\"channel\":\"local\"}");
        host("grant", "");
        call("startSender", "{\"pin\":\"1\",\"channel\":\"local\"}");
        call("startBubble", "{}");
        host("consent", "\"ok\":true");
        // with the capture bubble on, the dock moves into its fan
        assertFalse(host("tap", "\"text\":\"Atajos\"").getBoolean("tapped"));
        // Window 1 is the capture bubble. Inicio in its fan reports a home action to the page and
        // starts a MAIN intent.
        host("tap", "\"window\":1");
        host("tap", "\"text\":\"Inicio\"");
        assertEquals("home", await("event", "bubbleAction", 2000).getJSONObject("data").getString("action"));
        assertEquals("activity", await("action", "android.intent.action.MAIN", 2000).getString("host"));
        // the system stops the service while the app is away; it runs again on return
        host("background", "");
        host("stopService", "\"service\":\"ShortcutService\"");
        // Once the service is destroyed it reads not running, and it is running again after the
        // activity restarts and resumes.
        assertFalse(status().getBoolean("running"));
        host("foreground", "");
        assertTrue(status().getBoolean("running"));
    }
}
