// Stand-in for Capacitor's Plugin base class: the bridge, the page's listeners and activity results.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();
    private final Map<Integer, Object[]> pendingResults = new HashMap<>();
    private int nextRequest = 7000;

    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getContext();
    }

    /** The page listens to an event: the call is kept and resolved with every event of that name. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String event = call.getString("eventName", "");
        List<JSObject> held;
        synchronized (this) {
            listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(call);
            held = retained.remove(event);
        }
        if (held != null) for (JSObject data : held) call.resolve(data);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls;
        synchronized (this) {
            calls = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
            if (calls.isEmpty()) {
                if (retainUntilConsumed) retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
                return;
            }
        }
        for (PluginCall c : calls) c.resolve(data);
    }

    /** Starts the intent; its answer goes to the @ActivityCallback method named callbackName. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        int code = nextRequest++;
        pendingResults.put(code, new Object[]{call, callbackName});
        // This stub launches through Activity.startActivityForResult with its own request codes
        // starting at 7000, unlike Capacitor, which launches through an ActivityResultLauncher
        // registered for each @ActivityCallback method.
        getActivity().startActivityForResult(intent, code);
    }

    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] pending = pendingResults.remove(requestCode);
        if (pending == null) return false;
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(pending[1]) && m.isAnnotationPresent(ActivityCallback.class)) {
                    try {
                        m.setAccessible(true);
                        m.invoke(this, pending[0], new ActivityResult(resultCode, data));
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    protected void handleOnResume() {
    }

    protected void handleOnDestroy() {
    }
}
