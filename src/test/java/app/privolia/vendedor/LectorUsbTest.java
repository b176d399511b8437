/*
 * Tests USB card readers through the LectorNfc plugin, using a simulated CCID reader that can be
 * plugged in, unplugged and loaded with cards. Listeners for lector (id 1) and tarjeta (id 2) are
 * registered before each test. Connections and card reads come back as the next messages under
 * those ids.
 */
package app.privolia.vendedor;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import app.privolia.vendedor.stubs.Anfitrion;
import app.privolia.vendedor.stubs.LectorCcid;
import app.privolia.vendedor.stubs.ShadowPermisoUsb;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LectorUsbTest {
    /**
     * A four-byte identifier, which the page receives as eight upper-case hex digits.
     */
    private static final byte[] UID = {(byte) 0xCD, (byte) 0x8E, (byte) 0xBB, 0x0A};

    private final LectorCcid lector = new LectorCcid("Lector CCID");
    private ActivityController<MainActivity> app;
    private Pagina pagina;

    @Before
    public void arrancar() throws Exception {
        app = Anfitrion.arrancar(null);
        pagina = new Pagina(app.get());
        pagina.llamar("1", "LectorNfc", "addListener", new JSObject().put("eventName", "lector"));
        pagina.llamar("2", "LectorNfc", "addListener", new JSObject().put("eventName", "tarjeta"));
    }

    @After
    public void cerrar() {
        // alArrancarSeConectaAlLectorPermitido replaces app, so this step ends whichever activity
        // is current.
        app.pause().stop().destroy();
    }

    private void enchufar(boolean permitido) {
        lector.enchufar(RuntimeEnvironment.getApplication(), permitido);
        // The attach intent is delivered to the running activity as a new intent, the way the
        // system would deliver it for that device.
        app.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, lector.dispositivo));
    }

    private static NdefMessage enlace(String url) {
        return new NdefMessage(NdefRecord.createUri(url));
    }

    @Test
    public void alArrancarSeConectaAlLectorPermitido() throws Exception {
        // The activity from setup is ended and the permitted reader is plugged in before a new
        // start, so the connection must be made during startup. The new Pagina has no listeners,
        // so the test reads the state instead.
        app.pause().stop().destroy();
        lector.enchufar(RuntimeEnvironment.getApplication(), true);
        app = Anfitrion.arrancar(null);
        pagina = new Pagina(app.get());
        pagina.llamar("3", "LectorNfc", "estado", new JSObject());
        JSObject estado = pagina.respuesta("3").getJSObject("data");
        assertTrue(estado.getBool("usb"));
        assertEquals("Lector CCID", estado.getString("nombreUsb"));
    }

    @Test
    public void sinPermisoLoPideYAlConcederloSeConecta() throws Exception {
        enchufar(false);
        // Without permission, plugging in sends a permission request whose pending intent is a
        // broadcast.
        assertTrue(shadowOf(ShadowPermisoUsb.pedido).isBroadcast());

        // Answering yes must lead to a connection reported to the lector listener, with the
        // reader's name.
        ShadowPermisoUsb.responder(RuntimeEnvironment.getApplication(), true);
        JSObject conectado = pagina.respuesta("1").getJSObject("data");
        assertTrue(conectado.getBool("usb"));
        assertEquals("Lector CCID", conectado.getString("nombre"));

        lector.desenchufar(RuntimeEnvironment.getApplication());
        // Unplugging sends a second lector event, read as the next message under id 1, with usb
        // false.
        assertFalse(pagina.respuesta("1").getJSObject("data").getBool("usb"));
    }

    @Test
    public void lasTarjetasPuestasLleganALaPagina() throws Exception {
        enchufar(true);
        assertTrue(pagina.respuesta("1").getJSObject("data").getBool("usb"));

        // A type 4 card comes first and a type 2 card next, and each card is taken off before the
        // next one is put on.
        lector.poner(LectorCcid.Tarjeta.tipo4(UID, enlace("https://tienda.example/c?uid=4")));
        JSObject tarjeta = pagina.respuesta("2").getJSObject("data");
        assertEquals("CD8EBB0A", tarjeta.getString("uid"));
        assertEquals("https://tienda.example/c?uid=4", tarjeta.getString("url"));
        assertEquals("usb", tarjeta.getString("origen"));
        assertTrue(tarjeta.has("hora"));

        lector.quitar();
        lector.poner(LectorCcid.Tarjeta.tipo2(UID, enlace("https://tienda.example/c?uid=2")));
        assertEquals("https://tienda.example/c?uid=2", pagina.respuesta("2").getJSObject("data").getString("url"));

        lector.quitar();
        // A type 2 card with no NDEF message still reports its uid. The url key is left out rather
        // than set to empty.
        lector.poner(LectorCcid.Tarjeta.tipo2(UID, null));
        tarjeta = pagina.respuesta("2").getJSObject("data");
        assertEquals("CD8EBB0A", tarjeta.getString("uid"));
        assertFalse(tarjeta.has("url"));
    }
}
