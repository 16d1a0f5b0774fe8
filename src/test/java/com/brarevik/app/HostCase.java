package com.brarevik.app;

import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import pagehost.PageHost;

/** Runs the app as the start command does, one page line at a time, and reads what the page is told. */
public abstract class HostCase extends PageHost {
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGPgOiGHFTEMLQkAbSE8AYBd5MkAAAAASUVORK5CYII=";
    private final List<JSONObject> told = new ArrayList<>();
    File png;

    @Before
    public void startApp() throws Exception {
        ShotSenderService.sent = 0;
        ShotSenderService.detected = 0;
        ShotSenderService.lastMapsUrl = null;
        png = File.createTempFile("shot", ".png");
        Files.write(png.toPath(), Base64.getDecoder().decode(PNG));
        open();
    }

    @After
    public void closeApp() {
        close();
    }

    @Override
    protected synchronized void print(JSONObject o) {
        told.add(o);
    }

    /** Sends one page line and waits for the first answer or event in which key holds value. */
    JSONObject send(String line, String key, String value) throws Exception {
        line(line.replace("PNGFILE", png.getPath()));
        return await(key, value, 8000);
    }

    /** A plug-in call, and its answer. */
    JSONObject call(String method, String options) throws Exception {
        return send("{\"method\":\"" + method + "\",\"options\":" + options + "}", "method", method);
    }

    /** A host line, and what the host says of it. */
    JSONObject host(String what, String fields) throws Exception {
        return send("{\"host\":\"" + what + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}", "host", what);
    }

    JSONObject await(String key, String value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            synchronized (this) {
                for (JSONObject o : told) {
                    if (value.equals(o.optString(key))) { told.remove(o); return o; }
                }
            }
            androidRuns();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    void assertNone(String key, String value) throws Exception {
        assertNull(await(key, value, 700));
    }
}
