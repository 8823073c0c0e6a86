/*
 * Robolectric tests that drive the Workspace plugin's setWorkspace and getLaunch methods through
 * PluginCalls, the same way the launcher page calls them. A test either stores a workspace through
 * the plugin or saves one directly with Workspace.save. It then starts a fresh MainActivity, so
 * each answer comes from what was saved rather than from the first activity's memory. Deep-link
 * tests keep one ActivityController, so that newIntent reaches the running activity.
 */
package dev.elrorio.workspace;

import static dev.elrorio.workspace.PluginCalls.call;
import static dev.elrorio.workspace.PluginCalls.launch;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher's calls to the Workspace plugin. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * setup() takes the activity through create, start and resume; each call builds a new instance
     * that reads the saved workspace afresh.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstRunStoresTheChosenServerNormalized() throws Exception {
        MainActivity activity = start();
        // On a first run nothing is stored, so getLaunch reports "workspace" as JSON null.
        assertTrue(launch(activity).isNull("workspace"));
        // The expected stored values trace the normalization: the host "Chat.Example.COM" is
        // lower-cased, the default port 443 and the path "/some/path" are dropped, "
        // Auth.Example.com " is trimmed and lower-cased, and the empty officeHost is stored as
        // null.
        JSONObject answer = call(activity, "setWorkspace",
                "{\"origin\":\"https://Chat.Example.COM:443/some/path\",\"authHost\":\" Auth.Example.com \",\"officeHost\":\"\"}");
        assertTrue(answer.getBoolean("success"));
        JSONObject stored = launch(start()).getJSONObject("workspace");
        assertEquals("https://chat.example.com", stored.getString("origin"));
        assertEquals("auth.example.com", stored.getString("authHost"));
        assertTrue(stored.isNull("officeHost"));
    }

    @Test
    public void invalidWorkspacesAreRejectedAndNothingIsStored() throws Exception {
        MainActivity activity = start();
        // A valid origin with a non-default port is stored first, so the final check shows that
        // none of the rejected calls replaced it.
        call(activity, "setWorkspace", "{\"origin\":\"https://chat.example.com:8443\"}");
        // The rejected cases are an empty origin, the http scheme, a user-info part, an underscore
        // in the host, LOCALHOST, and a valid origin whose authHost contains a space; that last
        // one shows a single bad host rejects the whole workspace.
        String[] invalid = {"{\"origin\":\"\"}", "{\"origin\":\"http://chat.example.com\"}",
                "{\"origin\":\"https://user@chat.example.com\"}", "{\"origin\":\"https://chat_example.com\"}",
                "{\"origin\":\"https://LOCALHOST\"}", "{\"origin\":\"https://other.example.com\",\"authHost\":\"a b\"}"};
        for (String options : invalid) {
            JSONObject answer = call(activity, "setWorkspace", options);
            assertFalse(options, answer.getBoolean("success"));
            assertEquals("Invalid workspace", answer.getJSONObject("error").getString("message"));
        }
        // Port 8443 is kept because it is not https's default.
        assertEquals("https://chat.example.com:8443", launch(start()).getJSONObject("workspace").getString("origin"));
    }

    @Test
    public void laterStartsReportTheStoredWorkspace() throws Exception {
        // Saving directly skips the plugin's validation; a null authHost is allowed.
        Workspace.of("https://chat.example.com", null, "office.example.com").save(RuntimeEnvironment.getApplication());
        JSONObject launch = launch(start());
        assertEquals("https://chat.example.com", launch.getJSONObject("workspace").getString("origin"));
        assertEquals("office.example.com", launch.getJSONObject("workspace").getString("officeHost"));
        // Without a deep link, start and prefill are both null.
        assertTrue(launch.isNull("start"));
        assertTrue(launch.isNull("prefill"));
    }

    @Test
    public void deepLinksArePendingForOneLaunch() throws Exception {
        Workspace.of("https://chat.example.com", null, null).save(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // An "open" link carrying a server parameter becomes the pending prefill value.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("elrorio://open?server=https://new.example.com")));
        assertEquals("https://new.example.com", launch(controller.get()).getString("prefill"));
        // The second getLaunch finds no prefill: reading a pending value consumes it.
        assertTrue(launch(controller.get()).isNull("prefill"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("elrorio://chat/room?x=1")));
        assertEquals("https://chat.example.com/chat/room?x=1", launch(controller.get()).getString("start"));
        assertTrue(launch(controller.get()).isNull("start"));
    }
}
