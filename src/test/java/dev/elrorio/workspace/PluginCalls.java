package dev.elrorio.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;

/** Calls the Workspace plugin as Capacitor's page script does, and reads Capacitor's answer. */
final class PluginCalls {

    private static int callbackId;

    private PluginCalls() {}

    /** The answer that Capacitor evaluates in the WebView: success, and data or error. */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        Bridge bridge = activity.getBridge();
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"Workspace\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        java.lang.reflect.Field thread = Bridge.class.getDeclaredField("handlerThread");
        thread.setAccessible(true);
        shadowOf(((HandlerThread) thread.get(bridge)).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    static JSONObject launch(MainActivity activity) throws Exception {
        return call(activity, "getLaunch", "{}").getJSONObject("data");
    }
}
