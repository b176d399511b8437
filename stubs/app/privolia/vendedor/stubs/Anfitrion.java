/*
 * Stand-in for the Android host's start of the app: the WebView package that the Bridge's
 * minimum-version check reads (Robolectric has none), then MainActivity through create, start and
 * resume, with the main looper run until the posted work is done.
 */
package app.privolia.vendedor.stubs;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.privolia.vendedor.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

public final class Anfitrion {
    private Anfitrion() { }

    public static ActivityController<MainActivity> arrancar(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowServicioImpresion.TRABAJOS.clear();
        ShadowPermisoUsb.pedido = null;
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        esperar();
        return app;
    }

    /** Runs what is posted to the main thread. */
    public static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
