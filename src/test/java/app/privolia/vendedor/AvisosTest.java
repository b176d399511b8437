/*
 * Tests the notification bridge that the page reaches as ImpulsoAvisos, together with the
 * messaging service, which is built on its own. The service is fed tokens and messages, and each
 * result is read back through the bridge, the shadow notification manager or the activity's
 * WebView. Each check links one native step to what the page would see.
 */
package app.privolia.vendedor;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import app.privolia.vendedor.stubs.Anfitrion;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvisosTest {
    private ActivityController<MainActivity> app;
    private AvisosPuente puente;
    private AvisosServicio servicio;

    @Before
    public void arrancar() {
        // Each test starts a fresh activity. The bridge is taken from the WebView's JavaScript
        // interfaces, so the test calls the same object the page does.
        app = Anfitrion.arrancar(null);
        puente = (AvisosPuente) shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface("ImpulsoAvisos");
        // The service is built apart from the activity. The token test shows that a token given to
        // this instance is what the bridge later reports.
        servicio = Robolectric.setupService(AvisosServicio.class);
    }

    private NotificationManager avisos() {
        return app.get().getSystemService(NotificationManager.class);
    }

    @Test
    public void permisoEnSusTresCasos() {
        // Robolectric starts with notifications enabled, and the bridge reports that as granted.
        assertEquals("concedido", puente.permiso());

        shadowOf(avisos()).setNotificationsEnabled(false);
        // When notifications are disabled and no rationale is due, the permission reads as not yet
        // asked.
        assertEquals("preguntar", puente.permiso());
        shadowOf(app.get().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertEquals("denegado", puente.permiso());
        // Denied a second time: the system asks no more and shows no rationale.
        puente.pedirPermiso();
        shadowOf(app.get().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        assertEquals("denegado", puente.permiso());
    }

    @Test
    public void pedirPermisoYAbrirAjustes() {
        puente.pedirPermiso();
        ShadowActivity.PermissionsRequest pedido = shadowOf(app.get()).getLastRequestedPermission();
        // The request code and the permission list are checked exactly, so changing either one in
        // the bridge fails this test.
        assertEquals(4711, pedido.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, pedido.requestedPermissions);

        puente.abrirAjustes();
        Intent ajustes = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ajustes.getAction());
        assertEquals("app.privolia.vendedor", ajustes.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void elTokenDelServicioEsElQueLeeLaPagina() {
        // Before any token arrives, the bridge returns an empty string, not null.
        assertEquals("", puente.token());
        servicio.onNewToken("token-7");
        assertEquals("token-7", puente.token());
    }

    @Test
    public void unMensajeDaUnAvisoQueAlTocarloAbreElEnlace() {
        servicio.onMessageReceived(new RemoteMessage.Builder("vendedor@fcm.example")
                .addData("titulo", "Pedido nuevo").addData("cuerpo", "Mesa 4")
                .addData("enlace", "https://tienda.example/pedidos/12").build());

        // Exactly one notification is expected. The data keys titulo, cuerpo and enlace become the
        // title, the text and the link that a tap opens.
        assertEquals(1, shadowOf(avisos()).getAllNotifications().size());
        Notification aviso = shadowOf(avisos()).getAllNotifications().get(0);
        assertEquals("avisos", aviso.getChannelId());
        assertEquals("Pedido nuevo", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mesa 4", aviso.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xFF1FD68F, aviso.color);
        Intent alTocar = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), alTocar.getComponent().getClassName());

        // Delivering the saved intent to the running activity and then running the main looper
        // acts like a tap while the app is open. The WebView must then have loaded the link.
        app.newIntent(alTocar);
        Anfitrion.esperar();
        assertEquals("https://tienda.example/pedidos/12", shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void sinTituloNoHayAviso() {
        // Only the title is left out. The empty list shows that such a message is dropped, not
        // shown with a blank title.
        servicio.onMessageReceived(new RemoteMessage.Builder("vendedor@fcm.example")
                .addData("cuerpo", "Mesa 4").build());
        assertTrue(shadowOf(avisos()).getAllNotifications().isEmpty());
    }
}
