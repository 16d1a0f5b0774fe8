// Stand-in for Capacitor's PluginCall: one call from the page, its options and its answer.
package com.getcapacitor;

public class PluginCall {
    /** Where the answers of a call go: the page. A kept call (a listener) may be resolved again. */
    public interface Sink {
        void resolve(PluginCall call, JSObject data);

        void reject(PluginCall call, String message);
    }

    private final Sink sink;
    private final String methodName;
    private final JSObject data;

    public PluginCall(Sink sink, String methodName, JSObject data) {
        this.sink = sink;
        this.methodName = methodName;
        this.data = data;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : defaultValue;
    }

    public Float getFloat(String name, Float defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? Float.valueOf(((Number) v).floatValue()) : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        sink.resolve(this, result);
    }

    public void reject(String message) {
        sink.reject(this, message);
    }
}
