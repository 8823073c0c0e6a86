package dev.elrorio.workspace;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native half of the launcher: reports the stored workspace and any pending
 * deep link, and stores a chosen workspace in the native store.
 */
@CapacitorPlugin(name = "Workspace")
public class WorkspacePlugin extends Plugin {

    private MainActivity main() {
        // This plugin is only registered by MainActivity, so the cast holds.
        return (MainActivity) getActivity();
    }

    @PluginMethod
    public void getLaunch(PluginCall call) {
        MainActivity activity = main();
        JSObject res = new JSObject();
        Workspace ws = activity.workspace();
        if (ws != null) {
            JSObject w = new JSObject();
            w.put("origin", ws.origin);
            w.put("authHost", ws.authHost);
            w.put("officeHost", ws.officeHost);
            res.put("workspace", w);
        } else {
            res.put("workspace", JSObject.NULL);
        }
        // Pending values are consumed here. A later call reports null for start and prefill until
        // a new deep link arrives.
        String[] pending = activity.takePending();
        res.put("start", pending[0] != null ? pending[0] : JSObject.NULL);
        res.put("prefill", pending[1] != null ? pending[1] : JSObject.NULL);
        call.resolve(res);
    }

    @PluginMethod
    public void setWorkspace(PluginCall call) {
        Workspace ws = Workspace.of(call.getString("origin"), call.getString("authHost"), call.getString("officeHost"));
        // Invalid input leaves the stored workspace untouched.
        if (ws == null) {
            call.reject("Invalid workspace");
            return;
        }
        // Applying the same workspace again is a no-op and still resolves.
        main().applyWorkspace(ws);
        call.resolve();
    }

    /**
     * URLs of the pinned workspace (including its auth and office hosts) load
     * in-app; everything else is left to the default Bridge handling.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        Workspace ws = main().workspace();
        // false keeps the load in the WebView. null defers to the Bridge's default handling for
        // every other URL.
        if (ws != null && ws.allows(url)) return false; // let the Bridge navigate it in-app
        return null; // default Bridge handling
    }
}
