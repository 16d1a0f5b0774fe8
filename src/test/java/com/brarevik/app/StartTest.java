/*
 * Checks that starting MainActivity loads the plug-in: ShotSenderService's static listeners are
 * set, and getInfo reports receiving false and a list of addresses.
 */
package com.brarevik.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends HostCase {
    @Test
    public void mainActivityLoadsThePluginAndAnswersThePage() throws Exception {
        assertNotNull(ShotSenderService.localListener);
        assertNotNull(ShotSenderService.actionListener);
        JSONObject info = call("getInfo", "{}").getJSONObject("resolve");
        assertFalse(info.getBoolean("receiving"));
        assertNotNull(info.getJSONArray("ips"));
    }
}
