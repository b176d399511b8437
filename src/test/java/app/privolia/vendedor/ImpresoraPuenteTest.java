/*
 * Tests the print and share bridge that the page reaches as ImpulsoImpresora. Printing loads the
 * note's HTML into a separate WebView. When that view has loaded, one job goes to the print
 * service shadow, whose TRABAJOS list records each job's name. Sharing opens a chooser around a
 * plain-text send.
 */
package app.privolia.vendedor;

import android.content.Intent;
import android.webkit.WebView;

import app.privolia.vendedor.stubs.Anfitrion;
import app.privolia.vendedor.stubs.ShadowServicioImpresion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImpresoraPuenteTest {
    private MainActivity app;
    private ImpresoraPuente puente;

    @Before
    public void arrancar() {
        app = Anfitrion.arrancar(null).get();
        puente = (ImpresoraPuente) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("ImpulsoImpresora");
    }

    /** The note's view, as the renderer finishes loading it (twice, as it may). */
    private WebView cargarNota() throws Exception {
        // The WebView being printed is read from the private field enImpresion by reflection, so
        // renaming that field breaks these tests.
        Field campo = ImpresoraPuente.class.getDeclaredField("enImpresion");
        campo.setAccessible(true);
        WebView nota = (WebView) campo.get(puente);
        // The second finished load is deliberate. The tests expect a single job, so the bridge
        // must print only once per note.
        shadowOf(nota).getWebViewClient().onPageFinished(nota, "about:blank");
        shadowOf(nota).getWebViewClient().onPageFinished(nota, "about:blank");
        return nota;
    }

    @Test
    public void imprimeLaNotaCargadaUnaVez() throws Exception {
        puente.imprimir("<h1>Pedido 12</h1>", "Pedido 12");
        WebView nota = cargarNota();
        assertEquals("<h1>Pedido 12</h1>", shadowOf(nota).getLastLoadDataWithBaseURL().data);
        assertEquals(1, ShadowServicioImpresion.TRABAJOS.size());
        assertEquals("Pedido 12", ShadowServicioImpresion.TRABAJOS.get(0).nombre);
    }

    @Test
    public void tituloEnBlancoEsNotaYNotaNulaOGrandeNoSeImprime() throws Exception {
        // A title of nothing but spaces becomes the job name Nota.
        puente.imprimir("<p>1</p>", "  ");
        cargarNota();
        assertEquals("Nota", ShadowServicioImpresion.TRABAJOS.get(0).nombre);

        ShadowServicioImpresion.TRABAJOS.clear();
        puente.imprimir(null, "Pedido 13");
        // A note of 500,001 characters is refused like null. The held WebView still shows the
        // earlier note, and no job is added.
        puente.imprimir(new String(new char[500_001]).replace('\0', 'x'), "Pedido 14");
        assertEquals("<p>1</p>", shadowOf(cargarNota()).getLastLoadDataWithBaseURL().data);
        assertTrue(ShadowServicioImpresion.TRABAJOS.isEmpty());
    }

    @Test
    public void compartirAbreElSelectorConElTexto() {
        // An empty text starts no activity at all.
        puente.compartir("");
        assertNull(shadowOf(app).getNextStartedActivity());

        puente.compartir("Pedido 12: 2 cafés");
        Intent selector = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        assertEquals("Mandar la nota", selector.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real send intent, which carries the note as plain text.
        Intent enviar = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        assertEquals("text/plain", enviar.getType());
        assertEquals("Pedido 12: 2 cafés", enviar.getStringExtra(Intent.EXTRA_TEXT));
    }
}
