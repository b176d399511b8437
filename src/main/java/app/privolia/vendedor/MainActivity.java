package app.privolia.vendedor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(LectorNfcPlugin.class);
        registerPlugin(RelojPlugin.class);
        super.onCreate(savedInstanceState);

        // Puente de vibración.
        WebView web = getBridge().getWebView();
        web.addJavascriptInterface(new HapticaPuente(web), "ImpulsoHaptica");

        // Puente de avisos.
        web.addJavascriptInterface(new AvisosPuente(this), "ImpulsoAvisos");

        // Puente de impresora.
        web.addJavascriptInterface(new ImpresoraPuente(this), "ImpulsoImpresora");

        // El intent con el que se abrió la app puede traer un aviso o un enlace.
        if (!abrirAviso(getIntent())) abrirEnlace(getIntent());

        // «Atrás» vuelve a la pantalla anterior; solo cuando no queda adónde volver se
        // manda la app al fondo.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                regresar();
            }
        });
    }

    // Vuelve atrás en el historial; si no hay, carga la página local, y si ya está en
    // ella, deja la app en segundo plano.
    private void regresar() {
        WebView web = getBridge().getWebView();
        String local = getBridge().getLocalUrl();
        String donde = web.getUrl() == null ? "" : web.getUrl();

        if (web.canGoBack()) web.goBack();
        else if (!donde.startsWith(local)) web.loadUrl(local);
        else moveTaskToBack(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!abrirAviso(intent)) abrirEnlace(intent);
    }

    // Abre el enlace que trae un aviso. Devuelve true si el intent traía aviso, aunque
    // el enlace no se abra.
    private boolean abrirAviso(Intent intent) {
        String enlace = intent == null ? null : intent.getStringExtra(AvisosServicio.EXTRA_ENLACE);
        if (enlace == null) return false;

        intent.removeExtra(AvisosServicio.EXTRA_ENLACE);

        // Solo se cargan enlaces https del dominio propio.
        Uri u = Uri.parse(enlace);
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
        boolean ok = "https".equals(u.getScheme())
            && (host.equals("tienda.example") || host.endsWith(".tienda.example"));

        if (ok) getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(enlace));
        return true;
    }

    private void abrirEnlace(Intent intent) {
        Uri u = intent == null ? null : intent.getData();
        if (u == null || !"https".equals(u.getScheme()) || u.getHost() == null) return;

        String host = u.getHost().toLowerCase();
        boolean ok = host.equals("tienda.example") || host.endsWith(".tienda.example");
        if (!ok) return;

        // Con un vendedor con sesión, el enlace no se abre.
        if (hayVendedor()) return;

        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(u.toString()));
    }

    // Hay vendedor si el estado guardado tiene una sesión.
    private boolean hayVendedor() {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
            String raw = prefs.getString("impulso.estado.v2", null);
            return raw != null && !new JSONObject(raw).isNull("sesion");
        } catch (Exception ignorada) {
            return false;
        }
    }
}
