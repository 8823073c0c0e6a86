// Stand-in for the device WebView's feature list: it reports the document-start scripts and
// message listeners that the app uses (with androidx.webkit instrumented by the test's @Config).
package dev.elrorio.workspace.device;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {

    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature)
                || WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
