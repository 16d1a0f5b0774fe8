// Stand-in for Capacitor's Bridge: the activity's web view, its plug-ins and the page's calls to them.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = new WebView(activity);
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** A call from the page reaches the plug-in's @PluginMethod of that name. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin p = plugins.get(pluginName);
        if (p == null) { call.reject("plugin " + pluginName + " not found"); return; }
        Method m;
        try {
            m = p.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            m = null;
        }
        if (m == null || !m.isAnnotationPresent(PluginMethod.class)) {
            call.reject("method " + methodName + " not implemented");
            return;
        }
        try {
            m.invoke(p, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }

    void onResume() {
        for (Plugin p : plugins.values()) p.handleOnResume();
    }

    void onDestroy() {
        for (Plugin p : plugins.values()) p.handleOnDestroy();
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Plugin p : plugins.values()) if (p.handleActivityResult(requestCode, resultCode, data)) return;
    }
}
