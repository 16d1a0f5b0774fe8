/*
 * Tests plug-in calls that report state or open system screens: installed launcher apps and the
 * chosen quick apps, the navigation assistant, overlay and battery-optimisation permissions, and
 * speech. A settings screen is checked by the action of the activity that the app starts, which
 * the page host prints as a host activity line. Permissions change only through host lines or
 * shadows, never through the app's requests.
 */
package com.brarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsJobsTest extends HostCase {
    @Test
    public void quickAppsKeepTheChosenOrderOfInstalledApps() throws Exception {
        // Chat comes first in listApps although it was installed second.
        host("install", "\"pkg\":\"com.b.maps\",\"label\":\"Mapas\"");
        host("install", "\"pkg\":\"com.a.chat\",\"label\":\"Chat\"");
        JSONArray apps = call("listApps", "{}").getJSONObject("resolve").getJSONArray("apps");
        assertEquals("Chat", apps.getJSONObject(0).getString("label"));
        assertEquals("Mapas", apps.getJSONObject(1).getString("label"));
        // The list has a package that is not installed and one given twice. getQuickApps keeps
        // each installed one once, in the order first given: maps, then chat.
        call("setQuickApps", "{\"pkgs\":\"com.b.maps,com.gone,com.b.maps,com.a.chat\"}");
        JSONArray chosen = call("getQuickApps", "{}").getJSONObject("resolve").getJSONArray("apps");
        assertEquals(2, chosen.length());
        assertEquals("com.b.maps", chosen.getJSONObject(0).getString("pkg"));
        assertEquals("com.a.chat", chosen.getJSONObject(1).getString("pkg"));
    }

    @Test
    public void navigationAssistantStatusAndSettings() throws Exception {
        // The assistant reads disabled until navConnect builds NavService and calls its
        // onServiceConnected.
        assertFalse(call("navStatus", "{}").getJSONObject("resolve").getBoolean("enabled"));
        host("navConnect", "");
        assertTrue(call("navStatus", "{}").getJSONObject("resolve").getBoolean("available"));
        assertTrue(call("navStatus", "{}").getJSONObject("resolve").getBoolean("enabled"));
        // Without where, openNavSettings opens accessibility settings; where appInfo opens this
        // app's details screen.
        call("openNavSettings", "{}");
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", await("host", "activity", 2000).getString("action"));
        call("openNavSettings", "{\"where\":\"appInfo\"}");
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", await("host", "activity", 2000).getString("action"));
    }

    @Test
    public void overlayPermissionIsReportedAndRequested() throws Exception {
        // Overlays start not allowed. The request only opens the settings screen, and the overlays
        // line is what allows them.
        assertFalse(call("canDrawOverlays", "{}").getJSONObject("resolve").getBoolean("allowed"));
        call("requestOverlayPermission", "{}");
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", await("host", "activity", 2000).getString("action"));
        host("overlays", "\"allowed\":true");
        assertTrue(call("canDrawOverlays", "{}").getJSONObject("resolve").getBoolean("allowed"));
    }

    @Test
    public void speakReachesTheSpeechEngine() throws Exception {
        // Each speak call shows up as its own spoke line; the second checks that a later call is
        // spoken too.
        call("speak", "{\"text\":\"Hola\"}");
        assertEquals("Hola", await("host", "spoke", 2000).getString("text"));
        call("speak", "{\"text\":\"Otra vez\"}");
        assertEquals("Otra vez", await("host", "spoke", 2000).getString("text"));
    }

    @Test
    public void batteryExemptionIsRequestedAndReported() throws Exception {
        call("requestBatteryExemption", "{}");
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", await("host", "activity", 2000).getString("action"));
        // batteryFree follows the power manager's exemption for this package: false until the
        // shadow sets it.
        assertFalse(call("getSenderStatus", "{}").getJSONObject("resolve").getBoolean("batteryFree"));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations("com.brarevik.app", true);
        assertTrue(call("getSenderStatus", "{}").getJSONObject("resolve").getBoolean("batteryFree"));
    }
}
