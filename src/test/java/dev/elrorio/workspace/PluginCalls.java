package dev.elrorio.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import dev.elrorio.workspace.device.ShadowWebViewCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** Calls the Workspace plugin as Capacitor's page script does, and reads Capacitor's answer. */
final class PluginCalls {

    private static int callbackId;

    private PluginCalls() {}

    /** What a page's message channel receives. */
    static final class Replies extends JavaScriptReplyProxy {
        final List<String> messages = new ArrayList<>();

        @Override
        public void postMessage(String message) {
            messages.add(message);
        }

        @Override
        public void postMessage(byte[] message) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The answer that Capacitor gives the launcher: success, and data or error. Capacitor listens on
     * the WebView's "androidBridge" interface, or on its message listener where the WebView has one.
     */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        Bridge bridge = activity.getBridge();
        WebView web = bridge.getWebView();
        String message = "{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"Workspace\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}";
        MessageHandler handler = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        Replies replies = new Replies();
        java.lang.reflect.Field thread = Bridge.class.getDeclaredField("handlerThread");
        thread.setAccessible(true);
        // Held until the listener has kept its reply proxy, which it does only after it posts the call.
        ShadowLooper looper = shadowOf(((HandlerThread) thread.get(bridge)).getLooper());
        looper.pause();
        if (handler != null) {
            handler.postMessage(message);
        } else {
            ShadowWebViewCompat.listeners.get("androidBridge").onPostMessage(web, new WebMessageCompat(message),
                    Uri.parse("https://localhost"), true, replies);
        }
        looper.idle();
        looper.unPause();
        shadowOf(Looper.getMainLooper()).idle();
        if (handler == null) return new JSONObject(replies.messages.get(0));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    static JSONObject launch(MainActivity activity) throws Exception {
        return call(activity, "getLaunch", "{}").getJSONObject("data");
    }
}
