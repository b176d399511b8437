/*
 * Tests how the main activity starts and navigates. It covers the bridges and plugins it
 * registers, what the back action does, which notification links and deep links replace the local
 * start page, and the Reloj plugin's reply. Each case starts a fresh activity, sometimes with an
 * intent, and reads the WebView's last loaded address.
 */
package app.privolia.vendedor;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import app.privolia.vendedor.stubs.Anfitrion;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The start page that every case falls back to when a link is refused.
     */
    private static final String LOCAL = "https://localhost";

    private static ShadowWebView web(MainActivity app) {
        return shadowOf(app.getBridge().getWebView());
    }

    private static String cargada(Intent intent) {
        // Starts a new activity with the given intent and returns what its WebView loaded last,
        // once posted work has run.
        return web(Anfitrion.arrancar(intent).get()).getLastLoadedUrl();
    }

    @Test
    public void arrancaConPuentesPluginsYPaginaLocal() {
        MainActivity app = Anfitrion.arrancar(null).get();
        assertTrue(web(app).getJavascriptInterface("ImpulsoHaptica") instanceof HapticaPuente);
        assertTrue(web(app).getJavascriptInterface("ImpulsoAvisos") instanceof AvisosPuente);
        assertTrue(web(app).getJavascriptInterface("ImpulsoImpresora") instanceof ImpresoraPuente);
        assertNotNull(app.getBridge().getPlugin("LectorNfc"));
        assertNotNull(app.getBridge().getPlugin("Reloj"));
        assertEquals(LOCAL, web(app).getLastLoadedUrl());
    }

    @Test
    public void atrasVuelveCargaLaLocalOMandaAlFondo() {
        MainActivity app = Anfitrion.arrancar(null).get();
        WebView vista = app.getBridge().getWebView();

        // With history present, back steps back in the WebView once.
        web(app).setCanGoBack(true);
        app.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web(app).getGoBackInvocations());

        web(app).setCanGoBack(false);
        // With no history and another page showing, back loads the local page and keeps the app in
        // front. A second back, from the local page, sends the task to the background.
        vista.loadUrl("https://tienda.example/pedidos");
        app.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(LOCAL, vista.getUrl());
        assertFalse(shadowOf(app).isTaskMovedToBack());

        app.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(app).isTaskMovedToBack());
    }

    @Test
    public void enlaceDeAvisoSoloDelDominioPropioEnHttps() {
        Intent aviso = new Intent().putExtra("impulso_enlace", "https://pagos.tienda.example/p/12");
        assertEquals("https://pagos.tienda.example/p/12", cargada(aviso));
        // The link extra is removed from the intent once it has been used.
        assertFalse(aviso.hasExtra("impulso_enlace"));

        // A host that merely starts with the app's domain is refused, and so is plain http on the
        // right host; both fall back to the local page.
        assertEquals(LOCAL, cargada(new Intent().putExtra("impulso_enlace", "https://tienda.example.otra.com/p")));
        assertEquals(LOCAL, cargada(new Intent().putExtra("impulso_enlace", "http://tienda.example/p")));

        ActivityController<MainActivity> app = Anfitrion.arrancar(null);
        // For a running activity, the link arrives as a new intent and is loaded once the main
        // looper runs.
        app.newIntent(new Intent().putExtra("impulso_enlace", "https://tienda.example/p/13"));
        Anfitrion.esperar();
        assertEquals("https://tienda.example/p/13", web(app.get()).getLastLoadedUrl());
    }

    @Test
    public void enlaceProfundoSalvoConSesionDeVendedor() {
        Intent enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tienda.example/producto/7"));
        assertEquals("https://tienda.example/producto/7", cargada(enlace));
        // A view link to another host is ignored.
        assertEquals(LOCAL, cargada(new Intent(Intent.ACTION_VIEW, Uri.parse("https://otra.example/producto/7"))));

        RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage", 0).edit()
                .putString("impulso.estado.v2", "{\"sesion\":null}").commit();
        assertEquals("https://tienda.example/producto/7", cargada(enlace));
        RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage", 0).edit()
                .putString("impulso.estado.v2", "{\"sesion\":{\"id\":5}}").commit();
        assertEquals(LOCAL, cargada(enlace));
    }

    @Test
    public void relojDaLaHoraLaZonaYSiEsAutomatica() throws Exception {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Pagina pagina = new Pagina(Anfitrion.arrancar(null).get());
        // The time is taken before the call so the returned time can be bounded on both sides.
        long antes = System.currentTimeMillis();
        pagina.llamar("1", "Reloj", "leer", new JSObject());
        JSObject datos = pagina.respuesta("1").getJSObject("data");
        assertTrue(datos.getLong("hora") >= antes && datos.getLong("hora") <= System.currentTimeMillis());
        assertEquals(TimeZone.getDefault().getID(), datos.getString("zona"));
        assertTrue(datos.getBool("automatica"));
    }
}
