/*
 * Handles push messages and draws them as notifications. It also persists rotated tokens to the
 * preferences that AvisosPuente reads. Each data message with a non-empty 'titulo' goes to
 * mostrar. mostrar ensures the channel exists, builds a tap intent for MainActivity that carries
 * the optional link, and posts the notification, ignoring a SecurityException when posting is not
 * permitted. crearCanal and mostrar are static so the bridge can reuse them with any Context.
 */
package app.privolia.vendedor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recibe los avisos push (FCM): dibuja la notificación con el color de marca
 * en el canal "avisos". Si el payload trae enlace, lo pasa a MainActivity en
 * el intent que se abre al tocar el aviso.
 */
public class AvisosServicio extends FirebaseMessagingService {
    static final String CANAL = "avisos";
    static final String PREFERENCIAS = "impulso_avisos";
    static final String TOKEN = "token";
    static final String EXTRA_ENLACE = "impulso_enlace";

    /**
     * This writes the same file and key that AvisosPuente.token() reads, so a rotated token
     * replaces the old one there.
     */
    @Override
    public void onNewToken(String token) {
        // Rotación del token de FCM: se guarda.
        getSharedPreferences(PREFERENCIAS, MODE_PRIVATE).edit().putString(TOKEN, token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage mensaje) {
        // Only the data map is read, so a message whose data has no 'titulo' is dropped. 'cuerpo'
        // and 'enlace' may be absent (null), and mostrar handles both.
        Map<String, String> datos = mensaje.getData();
        String titulo = datos.get("titulo");
        if (titulo == null || titulo.isEmpty()) return; // payload sin aviso visible: ignorado
        mostrar(this, titulo, datos.get("cuerpo"), datos.get("enlace"));
    }

    /** Canal de avisos (idempotente). Se llama también desde AvisosPuente al arrancar. */
    static void crearCanal(Context c) {
        if (Build.VERSION.SDK_INT < 26) return; // ≤7 no tiene canales
        NotificationChannel canal = new NotificationChannel(CANAL, "Avisos",
                NotificationManager.IMPORTANCE_HIGH);
        canal.setDescription("Pedidos, entregas, abonos y avisos de tu negocio");
        // Registering an id that already exists does not create a second channel, so calling this
        // before every notification is harmless.
        c.getSystemService(NotificationManager.class).createNotificationChannel(canal);
    }

    /** Dibuja el aviso. */
    static void mostrar(Context c, String titulo, String cuerpo, String enlace) {
        crearCanal(c);
        // With CLEAR_TOP | SINGLE_TOP, an existing MainActivity at the top receives the intent
        // through onNewIntent rather than a new instance starting.
        Intent abrir = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (enlace != null && !enlace.isEmpty()) abrir.putExtra(EXTRA_ENLACE, enlace);
        // The low 31 bits of the clock give a non-negative id that changes each millisecond. Two
        // messages in the same millisecond share an id, and the second replaces the first.
        int id = (int) (System.currentTimeMillis() & 0x7fffffff);
        // The same id is the request code, so each notification keeps its own pending intent and
        // its own enlace extra. FLAG_IMMUTABLE is required for pending intents on API 31+.
        PendingIntent alTocar = PendingIntent.getActivity(c, id, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder n = new NotificationCompat.Builder(c, CANAL)
                .setSmallIcon(R.drawable.ic_aviso)
                .setColor(0xFF1FD68F) // #1fd68f, color de marca
                .setContentTitle(titulo)
                .setContentText(cuerpo == null ? "" : cuerpo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo == null ? "" : cuerpo))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(alTocar);
        try {
            NotificationManagerCompat.from(c).notify(id, n.build());
        } catch (SecurityException ignorado) {
            // Android 13+ sin permiso POST_NOTIFICATIONS.
        }
    }
}
