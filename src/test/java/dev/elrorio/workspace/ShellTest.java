/*
 * Tests of what MainActivity does with workspace pages. Each test saves a workspace before the
 * activity starts. The checks cover navigation routing through WorkspacePlugin.shouldOverrideLoad,
 * the back button, clearing the history after the launcher, the offline view on errors, and
 * downloads. The WebViewClient and the recorded loads are read through Robolectric's
 * ShadowWebView.
 */
package dev.elrorio.workspace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** What the shell does with the workspace's pages. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private MainActivity activity;
    private WebView web;

    @Before
    public void start() {
        // The workspace is saved before setup so the activity reads it on start. The office host
        // carries the explicit port 8443.
        Workspace.of("https://chat.example.com", "auth.example.com", "office.example.com:8443")
                .save(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.getBridge().getWebView();
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    @Test
    public void workspaceHostsLoadInTheAppAndOthersGetTheDefault() {
        // The plugin instance is taken from the bridge, so the test checks the routing that the
        // running shell uses.
        WorkspacePlugin plugin = (WorkspacePlugin) activity.getBridge().getPlugin("Workspace").getInstance();
        for (String url : new String[]{"https://chat.example.com/room", "https://AUTH.example.com/login",
                "https://office.example.com:8443/doc"}) {
            // FALSE keeps the load inside the app. The host match ignores case (AUTH), and the
            // port must equal the office host's 8443.
            assertEquals(url, Boolean.FALSE, plugin.shouldOverrideLoad(Uri.parse(url)));
        }
        // null leaves the load to the default handling. The cases are a foreign host, the http
        // scheme, a subdomain, and the office host on the default port 443 instead of 8443.
        for (String url : new String[]{"https://other.com/", "http://chat.example.com/",
                "https://sub.chat.example.com/", "https://office.example.com/doc"}) {
            assertNull(url, plugin.shouldOverrideLoad(Uri.parse(url)));
        }
    }

    @Test
    public void backWalksTheHistoryThenMovesTheTaskBack() {
        ShadowWebView shadow = shadowOf(web);
        // Two history entries make goBack possible for the first back press.
        shadow.pushEntryToHistory("https://chat.example.com/a");
        shadow.pushEntryToHistory("https://chat.example.com/b");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With no history left, back moves the task to the background instead of finishing the
        // activity.
        shadow.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theLauncherLeavesTheHistoryOnceTheWorkspaceLoads() {
        client().onPageFinished(web, "https://localhost/");
        client().onPageFinished(web, "https://localhost/?setup=1");
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        // The first workspace page clears the history, so back cannot return to the launcher.
        client().onPageFinished(web, "https://chat.example.com/");
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    /** The ShellClient's view of a failed load of url. */
    private void fail(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the other request fields are fixed.
        client().onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    @Test
    public void aMainFrameErrorOnTheWorkspaceShowsTheOfflineView() {
        // A subresource error on the workspace and a main-frame error on a foreign host both leave
        // the launcher as the last load.
        fail("https://chat.example.com/app.js", false);
        fail("https://other.com/", true);
        assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
        // A main-frame error on a workspace host, here the auth host, loads the launcher's offline
        // view.
        fail("https://auth.example.com/login", true);
        assertEquals("https://localhost/?offline=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void downloadsComeOnlyFromWorkspaceHostsWithTheCookies() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(DownloadManager.class));
        // A download from a foreign host shows the unsupported toast and queues nothing.
        shadowOf(web).getDownloadListener().onDownloadStart("https://other.com/report.pdf", "UA", null, "application/pdf", 10);
        assertEquals(activity.getString(R.string.download_unsupported), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());

        // The cookie set for the chat host must be copied into the download request's Cookie
        // header.
        CookieManager.getInstance().setCookie("https://chat.example.com/", "sid=42");
        shadowOf(web).getDownloadListener().onDownloadStart("https://chat.example.com/files/report.pdf", "UA", null,
                "application/pdf", 10);
        // The file name in the toast, "report.pdf", is the URL's last path segment.
        assertEquals(activity.getString(R.string.downloading, "report.pdf"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());
        assertTrue(shadowOf(downloads.getRequest(0)).getRequestHeaders()
                .contains(Pair.create("Cookie", "sid=42")));
    }
}
