/*
 * Turns system notification state into plain strings and actions that page script in a WebView can
 * call. The constructor creates the channel and starts an asynchronous token fetch. token() reads
 * the token from the same SharedPreferences file and key that AvisosServicio writes when the token
 * rotates. JavascriptInterface calls arrive on a WebView background thread, so the permission
 * dialog and the settings screen are launched through runOnUiThread.
 */
package app.privolia.vendedor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Puente de avisos hacia la página del WebView:
 *   token()        -> token FCM guardado del dispositivo (string).
 *   permiso()      -> 'concedido' | 'denegado' | 'preguntar'.
 *   pedirPermiso() -> lanza el cuadro del sistema (API 33+).
 *   abrirAjustes() -> abre los ajustes de avisos de esta app.
 *
 * Los métodos no bloquean: el cuadro de permiso y los ajustes se lanzan en el
 * hilo de la interfaz.
 */
public class AvisosPuente {
    /** Código de la petición de permiso de avisos. */
    static final int PEDIR_PERMISO = 4711;
    /** Preferencia que recuerda que el cuadro de permiso ya se lanzó. */
    static final String PERMISO_PEDIDO = "permiso_pedido";

    private final Activity actividad;

    public AvisosPuente(Activity actividad) {
        this.actividad = actividad;
        // crearCanal returns early below API 26 and re-registers the same channel id otherwise, so
        // the channel exists before the first push arrives.
        AvisosServicio.crearCanal(actividad);
        actualizarToken();
    }

    /** Pide el token actual y lo guarda, para que token() responda al instante. */
    void actualizarToken() {
        try {
            // getToken is asynchronous: the preference is written only when the task succeeds, and
            // apply() stores it in the background. Right after this call token() can still return
            // an empty string, and a failed task is not listened to.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t ->
                    actividad.getSharedPreferences(AvisosServicio.PREFERENCIAS, Context.MODE_PRIVATE)
                            .edit().putString(AvisosServicio.TOKEN, t).apply());
        } catch (Exception ignorado) {
            // Sin Firebase disponible no hay token; se ignora.
        }
    }

    @JavascriptInterface
    public String token() {
        String guardado = actividad.getSharedPreferences(AvisosServicio.PREFERENCIAS, Context.MODE_PRIVATE)
                .getString(AvisosServicio.TOKEN, "");
        // The caller gets "" on this call; a later call finds the value once the refresh has
        // succeeded.
        if (guardado.isEmpty()) actualizarToken(); // se pide de nuevo para la próxima consulta
        return guardado;
    }

    @JavascriptInterface
    public String permiso() {
        // Enabled notifications give 'concedido' on every SDK level. Below API 33 the next check
        // is skipped, so disabled notifications there always give 'denegado'.
        if (NotificationManagerCompat.from(actividad).areNotificationsEnabled()) {
            return "concedido";
        }
        // 'preguntar' needs all four: API 33+, POST_NOTIFICATIONS not granted,
        // shouldShowRequestPermissionRationale false, and no dialog launched before (after a
        // second denial the rationale flag is false again and the system no longer asks).
        // Otherwise the result falls through to 'denegado'.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(actividad,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(actividad,
                        Manifest.permission.POST_NOTIFICATIONS)
                && !actividad.getSharedPreferences(AvisosServicio.PREFERENCIAS, Context.MODE_PRIVATE)
                        .getBoolean(PERMISO_PEDIDO, false)) {
            // Nunca pedido: se puede preguntar.
            return "preguntar";
        }
        // Avisos desactivados o permiso negado: solo quedan los ajustes.
        return "denegado";
    }

    @JavascriptInterface
    public void pedirPermiso() {
        // The outcome goes to the Activity's onRequestPermissionsResult under PEDIR_PERMISO. This
        // class never reads it, so the page only sees the new state by calling permiso() again.
        if (Build.VERSION.SDK_INT < 33) return; // ≤12: el permiso se da al instalar
        actividad.getSharedPreferences(AvisosServicio.PREFERENCIAS, Context.MODE_PRIVATE)
                .edit().putBoolean(PERMISO_PEDIDO, true).apply();
        actividad.runOnUiThread(() -> ActivityCompat.requestPermissions(actividad,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, PEDIR_PERMISO));
    }

    @JavascriptInterface
    public void abrirAjustes() {
        Intent abrir;
        // API 26+ opens this app's notification settings, identified by the package extra. Older
        // versions open the general app details page, addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= 26) {
            abrir = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, actividad.getPackageName());
        } else {
            abrir = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + actividad.getPackageName()));
        }
        // NEW_TASK starts the settings screen in its own task.
        actividad.runOnUiThread(() -> actividad.startActivity(abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    }
}
