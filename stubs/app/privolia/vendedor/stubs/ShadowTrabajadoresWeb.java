/*
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric has no provider
 * for. It hands the Bridge a plain controller that keeps the client it is given.
 */
package app.privolia.vendedor.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowTrabajadoresWeb {
    private static final ServiceWorkerController CONTROLADOR = new ServiceWorkerController() {
        private ServiceWorkerClient cliente;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient cliente) { this.cliente = cliente; }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLADOR;
    }
}
