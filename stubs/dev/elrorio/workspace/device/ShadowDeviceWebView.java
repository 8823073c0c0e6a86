// Stand-in for the device's WebView package: Robolectric has no WebView provider, so this
// shadow reports an installed, current WebView to Capacitor's version check.
package dev.elrorio.workspace.device;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "130.0.0.0";
        return info;
    }
}
