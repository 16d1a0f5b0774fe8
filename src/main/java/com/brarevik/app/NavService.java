/*
 * Exposes the back, home and recents global actions through an accessibility service: the
 * connected instance is kept in a static field, cleared on unbind or destroy, and act() calls
 * through it.
 */
package com.brarevik.app;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Servicio de accesibilidad que la app usa solo para acciones globales
 * (ir atrás / inicio / recientes). No lee contenido.
 */
public class NavService extends AccessibilityService {
    /**
     * Volatile so other threads see connects and disconnects; null means the service isn't
     * connected.
     */
    static volatile NavService instance;

    @Override
    protected void onServiceConnected() {
        instance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    static boolean enabled() {
        return instance != null;
    }

    /**
     * Returns false when the service isn't connected or the type isn't one of the three names;
     * otherwise returns the action's own result.
     */
    static boolean act(String type) {
        NavService s = instance;
        if (s == null) return false;
        switch (type) {
            case "back":
                return s.performGlobalAction(GLOBAL_ACTION_BACK);
            case "home":
                return s.performGlobalAction(GLOBAL_ACTION_HOME);
            case "recents":
                return s.performGlobalAction(GLOBAL_ACTION_RECENTS);
        }
        return false;
    }
}
