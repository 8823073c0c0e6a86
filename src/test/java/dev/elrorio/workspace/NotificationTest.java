/*
 * Tests of web notifications sent over the "elrorioNative" message channel. When a workspace is
 * set, the activity installs the notification shim as a document-start script and registers an
 * elrorioNative listener, each limited to the workspace origin; ShadowWebViewCompat records both.
 * Each test calls that listener directly, as a page would, and collects the replies in a
 * PluginCalls.Replies. Posted notifications are read through Robolectric's shadow
 * NotificationManager. The shadow's state is static, so it is cleared before each activity is
 * built.
 */
package dev.elrorio.workspace;

import static dev.elrorio.workspace.PluginCalls.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.webkit.WebMessageCompat;

import dev.elrorio.workspace.device.ShadowWebViewCompat;
import dev.elrorio.workspace.device.ShadowWebViewFeature;

import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Web notifications over the elrorioNative channel, and switching workspace. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.webkit", shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class})
public class NotificationTest {

    // The workspace origin set in start(); the shim and the listener are expected to be bound to
    // exactly this origin.
    private static final String ORIGIN = "https://chat.example.com";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        // The reset must run before setup. The shadow's static lists outlive a test, and
        // addWebMessageListener throws on a name that is already registered.
        ShadowWebViewCompat.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        notifications = activity.getSystemService(NotificationManager.class);
        call(activity, "setWorkspace", "{\"origin\":\"" + ORIGIN + "\"}");
    }

    /** The replies to one message that a page of origin sends on elrorioNative. */
    private List<String> send(String origin, boolean mainFrame, String data) {
        // The returned list stays live, so a reply posted later, such as one sent after the
        // permission prompt, still appears in it.
        PluginCalls.Replies replies = new PluginCalls.Replies();
        ShadowWebViewCompat.listeners.get("elrorioNative").onPostMessage(activity.getBridge().getWebView(),
                new WebMessageCompat(data), Uri.parse(origin), mainFrame, replies);
        return replies.messages;
    }

    private static String state(String reply) throws Exception {
        return new JSONObject(reply).getString("state");
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The document-start scripts that hold R.raw.notification_shim's text. */
    private List<ShadowWebViewCompat.Script> shims() {
        // With the "\\A" delimiter, Scanner returns the whole raw resource as a single token.
        String shim = new Scanner(activity.getResources().openRawResource(R.raw.notification_shim)).useDelimiter("\\A").next();
        // Matching on the exact source text picks out the shim from any other document-start
        // scripts.
        return ShadowWebViewCompat.scripts.stream().filter(s -> s.source.equals(shim)).collect(Collectors.toList());
    }

    @Test
    public void pagesOfTheWorkspacePostNotificationsAndGetTheirClicks() throws Exception {
        List<ShadowWebViewCompat.Script> shims = shims();
        assertEquals(1, shims.size());
        assertEquals(Collections.singleton(ORIGIN), shims.get(0).origins);
        assertEquals(Collections.singleton(ORIGIN), ShadowWebViewCompat.listenerOrigins.get("elrorioNative"));
        // Before the permission is granted, a plain query reports "default".
        assertEquals("default", state(send(ORIGIN, true, "{\"type\":\"permission\"}").get(0)));
        grant();
        // Once the permission is granted, a request is answered at once with "granted".
        assertEquals("granted", state(send(ORIGIN, true, "{\"type\":\"permission\",\"request\":true}").get(0)));

        // The page's id 7 becomes the Android notification id, and the notification is posted on
        // the "messages" channel.
        send(ORIGIN, true, "{\"type\":\"notify\",\"id\":7,\"title\":\"Ann\",\"body\":\"Lunch?\"}");
        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("messages", posted.getChannelId());
        assertEquals("Ann", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lunch?", posted.extras.getString(Notification.EXTRA_TEXT));
        // Delivering the notification's content intent passes the id back to the page. The && only
        // makes the call when the page has defined the handler.
        controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals("window.__elrorioNotificationClick&&window.__elrorioNotificationClick(7)",
                shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void onlyMainFramesOfTheWorkspaceWithGrantedPermissionPost() throws Exception {
        // This message is sent before the grant, so it must post nothing; the zero count at the
        // end also covers it.
        String notify = "{\"type\":\"notify\",\"id\":8,\"title\":\"t\",\"body\":\"b\"}";
        send(ORIGIN, true, notify);
        grant();
        // A 4000-character title makes the message oversized.
        String big = "{\"type\":\"notify\",\"id\":9,\"title\":\"" + "x".repeat(4000) + "\"}";
        // Each row is origin, main-frame flag and data: a foreign origin, a subframe, the
        // oversized message, and malformed JSON with its closing brace missing. Each must get no
        // reply.
        String[][] ignored = {{"https://other.com", "true", notify}, {ORIGIN, "false", notify},
                {ORIGIN, "true", big}, {ORIGIN, "true", "{\"type\":\"permission\""}};
        for (String[] message : ignored) {
            assertTrue(send(message[0], Boolean.parseBoolean(message[1]), message[2]).isEmpty());
        }
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aRequestWithoutPermissionIsAnsweredAfterThePrompt() throws Exception {
        // Without the permission, a request opens the system prompt and holds back its reply.
        List<String> replies = send(ORIGIN, true, "{\"type\":\"permission\",\"request\":true}");
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, prompt.requestedPermissions[0]);
        assertTrue(replies.isEmpty());
        grant();
        // The prompt's result arrives later, and the reply lands in the list captured before the
        // prompt.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", state(replies.get(0)));
    }

    @Test
    public void switchingWorkspaceMovesTheBridgeAndIgnoresOldNotifications() throws Exception {
        grant();
        send(ORIGIN, true, "{\"type\":\"notify\",\"id\":5,\"title\":\"old\"}");
        Notification old = shadowOf(notifications).getNotification(5);

        // Switching origin leaves exactly one shim and moves the listener. The shadow throws on a
        // duplicate name, so the old listener must be removed before the new one is added.
        call(activity, "setWorkspace", "{\"origin\":\"https://next.example.com\"}");
        List<ShadowWebViewCompat.Script> installed = shims();
        assertEquals(1, installed.size());
        assertEquals(Collections.singleton("https://next.example.com"), installed.get(0).origins);
        assertEquals(Collections.singleton("https://next.example.com"),
                ShadowWebViewCompat.listenerOrigins.get("elrorioNative"));
        // Setting the same origin again keeps the same Script instances. Script does not override
        // equals, so the list comparison checks identity.
        call(activity, "setWorkspace", "{\"origin\":\"https://next.example.com\"}");
        assertEquals(installed, shims());

        String before = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // A click on a notification posted under the old origin evaluates no JavaScript, so the
        // last script stays unchanged.
        controller.newIntent(shadowOf(old.contentIntent).getSavedIntent());
        assertEquals(before, shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }
}
