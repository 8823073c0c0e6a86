// Stand-in for the device WebView's document-start scripts and message listeners: it keeps them,
// with their origin rules, as the WebView would, so that a test can call a listener as a page does.
package dev.elrorio.workspace.device;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {

    public static final List<Script> scripts = new ArrayList<>();
    public static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
    public static final Map<String, Set<String>> listenerOrigins = new HashMap<>();

    public static final class Script implements ScriptHandler {
        public final String source;
        public final Set<String> origins;

        Script(String source, Set<String> origins) {
            this.source = source;
            this.origins = origins;
        }

        @Override
        public void remove() {
            scripts.remove(this);
        }
    }

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView view, String source, Set<String> origins) {
        Script script = new Script(source, origins);
        scripts.add(script);
        return script;
    }

    @Implementation
    protected static void addWebMessageListener(WebView view, String name, Set<String> origins,
                                                WebViewCompat.WebMessageListener listener) {
        if (listeners.containsKey(name)) throw new IllegalArgumentException(name + " is already registered");
        listeners.put(name, listener);
        listenerOrigins.put(name, origins);
    }

    @Implementation
    protected static void removeWebMessageListener(WebView view, String name) {
        listeners.remove(name);
        listenerOrigins.remove(name);
    }

    /** Called by the tests before each start: Robolectric resets no state of a custom shadow. */
    public static void reset() {
        scripts.clear();
        listeners.clear();
        listenerOrigins.clear();
    }
}
