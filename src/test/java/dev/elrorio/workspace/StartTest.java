/*
 * Checks what MainActivity sets up on start: the launcher page, the Workspace plugin, the
 * ShellClient, a download listener and the "messages" notification channel. It also checks that
 * the change-server shortcut declared in the shortcuts XML reopens the launcher in setup mode.
 */
package dev.elrorio.workspace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The namespace of the android: attributes in resource XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void startLoadsTheLauncherWithThePluginAndTheChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        // A trailing slash is stripped so that either form of the launcher URL matches.
        assertEquals("https://localhost", web.getLastLoadedUrl().replaceAll("/$", ""));
        assertNotNull(activity.getBridge().getPlugin("Workspace"));
        assertTrue(web.getWebViewClient().getClass().getName().endsWith("ShellClient"));
        assertNotNull(web.getDownloadListener());
        // The "messages" channel is created at start and named from a string resource;
        // NotificationTest posts on the same channel.
        assertEquals(activity.getString(R.string.channel_messages),
                activity.getSystemService(NotificationManager.class).getNotificationChannel("messages").getName());
    }

    @Test
    public void changeServerShortcutOpensTheLauncherInSetupMode() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        XmlResourceParser xml = activity.getResources().getXml(R.xml.shortcuts);
        while (!"intent".equals(xml.getName())) xml.next();
        assertEquals(MainActivity.class.getName(), xml.getAttributeValue(ANDROID, "targetClass"));
        // The intent is rebuilt from the shortcut's action and data attributes, as the home screen
        // would send it.
        Intent intent = new Intent(xml.getAttributeValue(ANDROID, "action"),
                Uri.parse(xml.getAttributeValue(ANDROID, "data")));
        // newIntent delivers the shortcut to the running activity, which must load the launcher
        // with ?setup=1.
        controller.newIntent(intent);
        assertEquals("https://localhost/?setup=1", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
