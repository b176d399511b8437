/*
 * The start: Android is the host and Robolectric plays it. Launches MainActivity and prints what
 * the app then holds. Run it with the README's start command.
 */
package app.privolia.vendedor.stubs;

import android.webkit.WebView;

import app.privolia.vendedor.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test
    public void arrancar() {
        MainActivity app = Anfitrion.arrancar(null).get();
        WebView web = app.getBridge().getWebView();
        System.out.println("Página cargada: " + shadowOf(web).getLastLoadedUrl());
        for (String puente : new String[] {"ImpulsoHaptica", "ImpulsoAvisos", "ImpulsoImpresora"}) {
            System.out.println("Puente " + puente + ": " + shadowOf(web).getJavascriptInterface(puente).getClass().getSimpleName());
        }
        for (String plugin : new String[] {"LectorNfc", "Reloj"}) {
            System.out.println("Plugin " + plugin + ": " + app.getBridge().getPlugin(plugin).getInstance().getClass().getSimpleName());
        }
    }
}
