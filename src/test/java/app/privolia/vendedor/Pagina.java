package app.privolia.vendedor;

import android.webkit.WebView;

import app.privolia.vendedor.stubs.Anfitrion;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import static org.robolectric.Shadows.shadowOf;

/** The page's side of the bridge: calls a plugin as the script does and reads what comes back. */
final class Pagina {
    private final WebView web;
    private String visto;

    Pagina(MainActivity app) {
        web = app.getBridge().getWebView();
    }

    /** pluginId.metodo(opciones) under the callback id llamada. */
    void llamar(String llamada, String plugin, String metodo, JSObject opciones) throws Exception {
        MessageHandler puente = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        puente.postMessage(new JSObject().put("type", "message").put("callbackId", llamada)
                .put("pluginId", plugin).put("methodName", metodo).put("options", opciones).toString());
    }

    /** The next message to the page for the callback id llamada. */
    JSObject respuesta(String llamada) throws Exception {
        for (int i = 0; i < 500; i++) {
            Anfitrion.esperar();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js != visto) {
                visto = js;
                JSObject mensaje = new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                if (llamada.equals(mensaje.getString("callbackId"))) return mensaje;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("la página no recibió respuesta a " + llamada);
    }
}
