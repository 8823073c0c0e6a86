// Stand-in for the device WebView's service-worker controller, which Robolectric lacks: it keeps
// the client that Capacitor sets, as the device's controller would.
package dev.elrorio.workspace.device;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    public static final class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
