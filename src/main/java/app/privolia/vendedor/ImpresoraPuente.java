/*
 * Lets page script print an HTML note or share text through system UI. imprimir builds a fresh
 * WebView on the UI thread with JavaScript off, loads the markup into it, and sends the print job
 * once onPageFinished fires. Until then the field keeps the view referenced. compartir opens a
 * share chooser with plain text. Input that is too large or empty is dropped without any reply to
 * the page.
 */
package app.privolia.vendedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Puente de impresión hacia la página del WebView. Cada nota se carga en un
 * WebView propio y, al terminar de cargar, se entrega al servicio de impresión
 * del sistema.
 *   imprimir(html, nombre)   -> diálogo de impresión del sistema.
 *   compartir(texto)          -> hoja de compartir.
 */
public class ImpresoraPuente {
    private final Activity actividad;
    /** Mantiene la referencia a la vista que se está imprimiendo. */
    private WebView enImpresion;

    public ImpresoraPuente(Activity actividad) {
        this.actividad = actividad;
    }

    @JavascriptInterface
    public void imprimir(String html, String titulo) {
        // Null or over 500,000 characters returns silently. A blank title falls back to "Nota" and
        // is also used as the print job name.
        if (html == null || html.length() > 500_000) return; // límite de tamaño de la nota
        String nombreFinal = (titulo == null || titulo.trim().isEmpty()) ? "Nota" : titulo.trim();
        actividad.runOnUiThread(() -> {
                // A WebView must be created and used on the UI thread, which is why the whole
                // setup runs inside runOnUiThread.
                WebView vista = new WebView(actividad);
                // La nota no necesita scripts.
                vista.getSettings().setJavaScriptEnabled(false);
                vista.setWebViewClient(new WebViewClient() {
                    private boolean impresa = false;
                    @Override
                    public void onPageFinished(WebView v, String url) {
                        if (impresa) return; // onPageFinished puede llegar más de una vez
                        impresa = true;
                        // The job name and the document adapter both come from the loaded view, so
                        // the printout is the rendered note.
                        PrintManager impresoras = (PrintManager)
                                actividad.getSystemService(Context.PRINT_SERVICE);
                        if (impresoras == null) return; // sin servicio de impresión
                        impresoras.print(nombreFinal,
                                v.createPrintDocumentAdapter(nombreFinal),
                                new PrintAttributes.Builder().build());
                    }
                });
                vista.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                // Each call overwrites this field, so only the most recent note's view stays
                // referenced from here.
                enImpresion = vista; // mantiene viva la vista mientras se imprime
        });
    }

    @JavascriptInterface
    public void compartir(String texto) {
        // Empty, null or over 20,000 characters returns without opening anything.
        if (texto == null || texto.isEmpty() || texto.length() > 20_000) return;
        actividad.runOnUiThread(() -> {
            Intent enviar = new Intent(Intent.ACTION_SEND);
            enviar.setType("text/plain");
            enviar.putExtra(Intent.EXTRA_TEXT, texto);
            // The chooser lets the user pick a target app every time, titled "Mandar la nota".
            actividad.startActivity(Intent.createChooser(enviar, "Mandar la nota"));
        });
    }
}
