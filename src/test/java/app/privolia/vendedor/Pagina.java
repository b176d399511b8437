package app.privolia.vendedor;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** The page's side of the bridge: calls a plugin as the script does and reads what comes back. */
final class Pagina {
    private final Bridge puente;
    private final WebView web;
    private String visto;

    Pagina(MainActivity app) {
        puente = app.getBridge();
        web = puente.getWebView();
    }

    /** pluginId.metodo(opciones) under the callback id llamada; returns once the plugin has run it. */
    void llamar(String llamada, String plugin, String metodo, JSObject opciones) throws Exception {
        MessageHandler mensajes = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        mensajes.postMessage(new JSObject().put("type", "message").put("callbackId", llamada)
                .put("pluginId", plugin).put("methodName", metodo).put("options", opciones).toString());
        CountDownLatch hecho = new CountDownLatch(1);
        puente.execute(hecho::countDown);
        hecho.await(5, TimeUnit.SECONDS);
    }

    /** The next message to the page for the callback id llamada, waiting up to 5 s. */
    JSObject respuesta(String llamada) throws Exception {
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        for (long hasta = System.currentTimeMillis() + 5000; System.currentTimeMillis() < hasta; ) {
            if (principal.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            principal.runOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js != visto) {
                visto = js;
                JSObject mensaje = new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                if (llamada.equals(mensaje.getString("callbackId"))) return mensaje;
            }
        }
        throw new AssertionError("la página no recibió respuesta a " + llamada);
    }
}
