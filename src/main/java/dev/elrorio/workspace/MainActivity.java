/*
 * Hosts a Capacitor bridge whose local launcher page picks a server and then pins the main frame
 * to that workspace. onCreate loads the stored Workspace before the bridge starts, then adds a
 * navigation client, a download listener, and a document-start script plus message listener
 * limited to the workspace origin. applyWorkspace replaces the pinned workspace and reinstalls
 * that script and listener on the UI thread. Page messages go through onBridgeMessage to
 * permission replies or local notifications, and a tapped notification returns through onNewIntent
 * as a JavaScript call. Deep links are stored in pendingStart or pendingPrefill, the launcher is
 * reloaded, and takePending hands them over once.
 */
package dev.elrorio.workspace;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Per-tenant shell. The local web layer is a launcher; after a server is
 * chosen the main frame becomes the workspace. Back walks the workspace
 * history first, then sends the task to the background.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Capacitor's local origin: onPageFinished treats any URL starting with it as the launcher,
     * and deep links and main-frame load errors reload it with an added query.
     */
    private static final String LAUNCHER = "https://localhost/";
    private static final String CHANNEL = "messages";
    /**
     * Extras carried by a notification's tap intent; the origin lets onNewIntent ignore taps on
     * notifications posted for a workspace that has since been replaced.
     */
    private static final String EXTRA_NOTIFICATION = "elrorio_notification_id";
    private static final String EXTRA_ORIGIN = "elrorio_notification_origin";
    /**
     * Matched in onRequestPermissionsResult to find the answer to the notification prompt.
     */
    private static final int REQ_NOTIFICATIONS = 4101;

    /**
     * volatile so a workspace set by applyWorkspace on one thread is seen by readers on any other
     * thread.
     */
    private volatile Workspace workspace;
    private String pendingStart;     // deep-link URL handed to the launcher on its next load
    private String pendingPrefill;
    /**
     * Whether the last finished page was the launcher, so history is cleared once, on the first
     * page after leaving it.
     */
    private boolean lastPageWasLauncher;
    /**
     * Kept so installBridge can remove the old shim before adding one for a new origin.
     */
    private ScriptHandler shimHandle;
    private boolean listenerAdded;
    /**
     * Reply channel of the page waiting for the permission prompt; a second request before the
     * result replaces it.
     */
    private JavaScriptReplyProxy permissionReply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both run before super.onCreate, which creates the bridge, so the plugin is registered
        // and the workspace is set before the launcher can ask for either.
        registerPlugin(WorkspacePlugin.class);
        workspace = Workspace.load(this);
        super.onCreate(savedInstanceState);

        // Needs the bridge, so it can only follow super.onCreate.
        bridge.setWebViewClient(new ShellClient());
        bridge.getWebView().setDownloadListener(this::download);
        installBridge();
        createChannel();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The launcher is removed from history when a workspace page loads, so going back
                // from the first workspace page sends the task to the background instead of
                // returning to the launcher.
                if (bridge.getWebView().canGoBack()) {
                    bridge.getWebView().goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        });
    }

    Workspace workspace() {
        return workspace;
    }

    /** One-shot delivery of any pending deep-link route and server prefill. */
    synchronized String[] takePending() {
        // Synchronized with the deep-link block in onNewIntent, so each value is returned once,
        // then cleared, and never read half-written.
        String[] out = {pendingStart, pendingPrefill};
        pendingStart = null;
        pendingPrefill = null;
        return out;
    }

    /** Adopt and persist a new workspace, then reinstall the bridge for it. */
    void applyWorkspace(Workspace ws) {
        // An identical workspace skips both the save and the reinstall.
        if (ws.equalsTo(workspace)) return;
        ws.save(this);
        workspace = ws;
        // installBridge calls WebView methods, which must run on the main thread.
        runOnUiThread(this::installBridge);
    }

    private String shimSource() {
        try (InputStream in = getResources().openRawResource(R.raw.notification_shim)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads 8 KB chunks until read returns 0 or -1; any read error makes the method return
            // null, and installBridge then installs nothing.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return null;
        }
    }

    /** Install (or reset) the native notification bridge for the current workspace. */
    private void installBridge() {
        WebView web = bridge.getWebView();
        // Removes the previous shim and listener first, so switching origins never leaves the old
        // ones active. With no workspace, missing WebView features or no shim, the method returns
        // with nothing installed.
        if (shimHandle != null) {
            shimHandle.remove();
            shimHandle = null;
        }
        if (listenerAdded) {
            WebViewCompat.removeWebMessageListener(web, "elrorioNative");
            listenerAdded = false;
        }
        if (workspace == null) return;
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return; // required WebView features missing
        }
        String shim = shimSource();
        if (shim == null) return;
        String origin = workspace.origin;
        try {
            // The origin rule limits the shim and the elrorioNative object to pages of the
            // workspace origin. The launcher and the auth and office hosts get neither.
            shimHandle = WebViewCompat.addDocumentStartJavaScript(web, shim, Collections.singleton(origin));
            WebViewCompat.addWebMessageListener(web, "elrorioNative", Collections.singleton(origin),
                    (view, message, source, isMainFrame, reply) -> {
                        // Also drops messages from subframes, and from a source origin that no
                        // longer matches the current workspace.
                        if (!isMainFrame || workspace == null || !workspace.isWorkspace(source)) return;
                        onBridgeMessage(message.getData(), reply);
                    });
            listenerAdded = true;
        } catch (RuntimeException e) {
            Log.w("Elrorio", "Notification bridge unavailable", e);
        }
    }

    private String permissionState() {
        // Returns the web Notification.permission strings. On API 33 and later without the runtime
        // grant, the result is "default"; otherwise it follows the app's notification setting, so
        // API 30 with notifications turned off gives "denied".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return "default";
        }
        return NotificationManagerCompat.from(this).areNotificationsEnabled() ? "granted" : "denied";
    }

    private void replyPermission(JavaScriptReplyProxy reply) {
        try {
            // Sends {"type":"permission","state":...}; a failed post is ignored.
            reply.postMessage(new JSONObject().put("type", "permission").put("state", permissionState()).toString());
        } catch (Exception ignored) {
        }
    }

    private void onBridgeMessage(String data, JavaScriptReplyProxy reply) {
        // Null data or data over 4000 characters is dropped; malformed JSON is swallowed by the
        // catch, and unknown types match no case.
        if (data == null || data.length() > 4000) return;
        try {
            JSONObject json = new JSONObject(data);
            switch (json.optString("type")) {
                case "permission":
                    // The prompt is shown only when the page asks for it, on API 33 or later, and
                    // only while permission is not granted; otherwise the current state is sent
                    // back right away.
                    if (json.optBoolean("request") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && !"granted".equals(permissionState())) {
                        permissionReply = reply;
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS);
                    } else {
                        replyPermission(reply);
                    }
                    break;
                case "notify":
                    // A missing id reads as 0, and a missing title or body reads as "".
                    notify(json.optInt("id"), json.optString("title"), json.optString("body"));
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The waiting page gets exactly one answer, after which the saved reply is cleared.
        if (requestCode == REQ_NOTIFICATIONS && permissionReply != null) {
            replyPermission(permissionReply);
            permissionReply = null;
        }
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    private void notify(int id, String title, String body) {
        // The id is both the notification id and the PendingIntent request code, so reposting an
        // id replaces that notification, and FLAG_UPDATE_CURRENT refreshes its extras. CLEAR_TOP
        // with SINGLE_TOP sends a tap to the running activity through onNewIntent.
        if (!"granted".equals(permissionState()) || workspace == null) return;
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_NOTIFICATION, id)
                .putExtra(EXTRA_ORIGIN, workspace.origin);
        PendingIntent pi = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_elrorio)
                .setContentTitle(truncate(title, 200))
                .setContentText(truncate(body, 1000))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(truncate(body, 1000)))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            // A SecurityException, raised when permission is withdrawn after the check above, is
            // ignored.
            NotificationManagerCompat.from(this).notify(id, b.build());
        } catch (SecurityException ignored) {
        }
    }

    private static String truncate(String s, int max) {
        // null becomes "", and longer text is cut to max characters; a 250-character title keeps
        // its first 200.
        return s == null ? "" : s.length() > max ? s.substring(0, max) : s;
    }

    /** Downloads: workspace and declared domains only; everything else is rejected. */
    private void download(String url, String userAgent, String contentDisposition,
                          String mimeType, long contentLength) {
        Uri uri = Uri.parse(url);
        // Only https URLs on the workspace, auth or office host are accepted; everything else gets
        // a toast.
        if (workspace == null || !workspace.allows(uri)) {
            Toast.makeText(this, R.string.download_unsupported, Toast.LENGTH_LONG).show();
            return;
        }
        String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request req = new DownloadManager.Request(uri)
                .setMimeType(mimeType)
                .addRequestHeader("User-Agent", userAgent)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        // Copies the WebView's cookies for this URL so the DownloadManager request carries the
        // same session.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) req.addRequestHeader("Cookie", cookies);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
        Toast.makeText(this, getString(R.string.downloading, name), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge == null || intent == null) return;

        // Tapped notification
        int nid = intent.getIntExtra(EXTRA_NOTIFICATION, 0);
        // A tap counts only when its origin extra matches the current workspace; a tap on a
        // notification from a replaced workspace falls through to the deep-link check, which
        // returns because the intent has no data.
        if (nid != 0 && workspace != null
                && workspace.origin.equals(intent.getStringExtra(EXTRA_ORIGIN))) {
            bridge.getWebView().evaluateJavascript(
                    "window.__elrorioNotificationClick&&window.__elrorioNotificationClick(" + nid + ")", null);
            return;
        }

        // elrorio:// deep link, routed through the launcher
        Uri data = intent.getData();
        if (data == null || !"elrorio".equals(data.getScheme())) return;
        String host = data.getHost();
        String query = "";
        // Synchronized with takePending so the launcher never reads a half-set route.
        synchronized (this) {
            if ("setup".equals(host)) {
                query = "?setup=1";
            } else if ("open".equals(host) && data.getQueryParameter("server") != null) {
                pendingPrefill = truncate(data.getQueryParameter("server"), 300);
            } else if (workspace != null) {
                String path = (host != null ? host : "") + (data.getEncodedPath() != null ? data.getEncodedPath() : "");
                // Leading slashes are stripped so a link with no host, such as path "/x", gives
                // origin + "/x" and not a double slash.
                pendingStart = workspace.origin + "/" + path.replaceAll("^/+", "")
                        + (data.getEncodedQuery() != null ? "?" + data.getEncodedQuery() : "");
            }
        }
        // The launcher reloads in every case, even when nothing was stored.
        bridge.getWebView().loadUrl(LAUNCHER + query);
    }

    /** Main-frame navigation policy for the single-origin model. */
    private class ShellClient extends BridgeWebViewClient {

        ShellClient() {
            super(bridge);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            boolean onLauncher = url != null && url.startsWith(LAUNCHER);
            // Leaving the launcher for a workspace drops the launcher from the
            // back history.
            if (!onLauncher && lastPageWasLauncher) view.clearHistory();
            lastPageWasLauncher = onLauncher;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Uri failed = request.getUrl();
            // Only main-frame failures on allowed hosts switch to the offline launcher; failed
            // subresources and outside hosts are left alone.
            if (request.isForMainFrame() && workspace != null && workspace.allows(failed)) {
                view.loadUrl(LAUNCHER + "?offline=1");
            }
        }
    }
}
