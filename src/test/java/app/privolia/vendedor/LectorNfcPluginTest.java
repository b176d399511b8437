/*
 * Tests the LectorNfc plugin through the page's side of the bridge, using Robolectric's NFC
 * adapter and a simulated NTAG card whose memory can be read back. Each test posts a call under a
 * callback id, may dispatch a card as if it were tapped, and then reads the reply or event for
 * that id. The cases cover state, reader mode, reading, and writing an address with its
 * placeholder, along with the refusals and the cancel.
 */
package app.privolia.vendedor;

import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import app.privolia.vendedor.stubs.Anfitrion;
import app.privolia.vendedor.stubs.TarjetaNtag;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LectorNfcPluginTest {
    /**
     * A seven-byte identifier, which the page receives as fourteen upper-case hex digits.
     */
    private static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
    /**
     * Placeholder text written after the address. The mirror settings in the configuration page
     * must point at its first byte.
     */
    private static final String ESPEJO = "00000000000000x000000";

    private MainActivity app;
    private ShadowNfcAdapter adaptador;
    private Pagina pagina;

    @Before
    public void arrancar() {
        // The NFC hardware, the feature flag and the enabled state are set before the activity
        // starts, so the plugin finds an adapter that is available and on.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        adaptador = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        adaptador.setEnabled(true);
        app = Anfitrion.arrancar(null).get();
        pagina = new Pagina(app);
    }

    private JSObject programar(String base, TarjetaNtag tarjeta) throws Exception {
        // Callback id 2 is the programming request. Its reply comes only after a card is
        // dispatched, except when the base is refused before any card.
        pagina.llamar("2", "LectorNfc", "programar", new JSObject().put("base", base));
        if (tarjeta != null) adaptador.dispatchTagDiscovered(tarjeta.etiqueta());
        return pagina.respuesta("2");
    }

    private static String error(JSObject respuesta) throws Exception {
        assertFalse(respuesta.getBool("success"));
        return respuesta.getJSObject("error").getString("message");
    }

    @Test
    public void estadoYActivar() throws Exception {
        // Reader mode is switched off first, so activar can be seen turning it back on.
        NfcAdapter.getDefaultAdapter(app).disableReaderMode(app);
        assertFalse(adaptador.isInReaderMode());
        pagina.llamar("1", "LectorNfc", "estado", new JSObject());
        JSObject estado = pagina.respuesta("1").getJSObject("data");
        assertTrue(estado.getBool("disponible"));
        assertTrue(estado.getBool("activado"));
        assertFalse(estado.getBool("usb"));

        pagina.llamar("2", "LectorNfc", "activar", new JSObject());
        assertTrue(pagina.respuesta("2").getBool("success"));
        assertTrue(adaptador.isInReaderMode());
    }

    @Test
    public void unaTarjetaLeidaLlegaALaPagina() throws Exception {
        TarjetaNtag tarjeta = new TarjetaNtag(TarjetaNtag.NTAG213, UID);
        tarjeta.grabarNdef(new NdefMessage(NdefRecord.createUri("https://tienda.example/c?uid=04A1")));
        pagina.llamar("1", "LectorNfc", "addListener", new JSObject().put("eventName", "tarjeta"));
        adaptador.dispatchTagDiscovered(tarjeta.etiqueta());

        JSObject evento = pagina.respuesta("1").getJSObject("data");
        assertEquals("04A1B2C3D4E5F6", evento.getString("uid"));
        assertEquals("https://tienda.example/c?uid=04A1", evento.getString("url"));
        // The event also carries the clock readings that Reloj gives the page.
        assertTrue(evento.has("hora") && evento.has("zona") && evento.has("automatica"));
    }

    @Test
    public void programarGrabaLaDireccionConElEspejo() throws Exception {
        TarjetaNtag tarjeta = new TarjetaNtag(TarjetaNtag.NTAG213, UID);
        JSObject respuesta = programar("https://tienda.example/", tarjeta);
        assertEquals("04A1B2C3D4E5F6", respuesta.getJSObject("data").getString("uid"));

        // The scheme of the base becomes prefix code 0x04, and c?uid= plus the placeholder follow
        // the host. As a worked case, 21 address bytes plus 21 placeholder bytes make 42, so the
        // TLV length is 47 and the record's payload length is 43.
        byte[] url = ("tienda.example/c?uid=" + ESPEJO).getBytes(StandardCharsets.US_ASCII);
        byte[] memoria = tarjeta.memoria();
        // Byte 16 is the start of page 4. It holds the 0x03 TLV, then a short URI record header,
        // then prefix code 0x04.
        assertArrayEquals(new byte[] {0x03, (byte) (url.length + 5), (byte) 0xD1, 0x01, (byte) (url.length + 1), 0x55, 0x04},
                Arrays.copyOfRange(memoria, 16, 23));
        assertArrayEquals(url, Arrays.copyOfRange(memoria, 23, 23 + url.length));
        assertEquals((byte) 0xFE, memoria[23 + url.length]);

        byte[] config = tarjeta.pagina(41);
        // The placeholder's byte address is the page number in byte 2 of the configuration page
        // times four, plus bits 4 and 5 of its byte 0.
        int espejo = config[2] * 4 + ((config[0] >> 4) & 3);
        assertEquals(ESPEJO, new String(memoria, espejo, ESPEJO.length(), StandardCharsets.US_ASCII));
        assertEquals(0xC0, config[0] & 0xC0);
        assertEquals(0x10, tarjeta.pagina(42)[0] & 0x10);
    }

    @Test
    public void cadaModeloTieneSuPaginaDeConfiguracion() throws Exception {
        // Each pair is a model and its configuration page. A base without a trailing slash is
        // accepted here too.
        int[][] modelos = {{TarjetaNtag.NTAG213, 41}, {TarjetaNtag.NTAG215, 131}, {TarjetaNtag.NTAG216, 227}};
        for (int[] modelo : modelos) {
            TarjetaNtag tarjeta = new TarjetaNtag(modelo[0], UID);
            assertTrue(programar("http://tienda.example", tarjeta).getBool("success"));
            assertEquals(0xC0, tarjeta.pagina(modelo[1])[0] & 0xC0);
            assertEquals(0x10, tarjeta.pagina(modelo[1] + 1)[0] & 0x10);
        }
    }

    @Test
    public void programarRechazaBaseMalaOtraTarjetaYPaginaBloqueada() throws Exception {
        // A base without http or https is refused before any card is dispatched.
        assertEquals("La dirección del servidor debe empezar con http:// o https://",
                error(programar("tienda.example", null)));
        assertEquals("Esta tarjeta no es NTAG213, 215 ni 216.",
                error(programar("https://tienda.example", new TarjetaNtag(0x0B, UID))));
        TarjetaNtag pequena = new TarjetaNtag(TarjetaNtag.NTAG213, UID);
        // An extra 110 characters do not fit an NTAG213. The comparison that follows, against a
        // fresh card, shows that nothing was written.
        assertEquals("La dirección del servidor es demasiado larga para esta tarjeta.",
                error(programar("https://tienda.example/" + "a".repeat(110), pequena)));
        assertArrayEquals(new TarjetaNtag(TarjetaNtag.NTAG213, UID).memoria(), pequena.memoria());
        TarjetaNtag bloqueada = new TarjetaNtag(TarjetaNtag.NTAG213, UID);
        // Locking page 4, where the address starts, makes the write fail.
        bloqueada.bloquear(4);
        assertEquals("La tarjeta rechazó la escritura. ¿Tiene contraseña o está bloqueada?",
                error(programar("https://tienda.example", bloqueada)));
    }

    @Test
    public void cancelarRechazaLaProgramacionYLaSiguienteTarjetaSeLee() throws Exception {
        pagina.llamar("1", "LectorNfc", "addListener", new JSObject().put("eventName", "tarjeta"));
        pagina.llamar("2", "LectorNfc", "programar", new JSObject().put("base", "https://tienda.example"));
        // After the cancel, the pending programming call ends in an error. The next tap is an
        // ordinary read: it reaches the tarjeta listener and leaves the card's memory as new.
        pagina.llamar("3", "LectorNfc", "cancelarProgramacion", new JSObject());
        assertEquals("cancelado", error(pagina.respuesta("2")));

        TarjetaNtag tarjeta = new TarjetaNtag(TarjetaNtag.NTAG213, UID);
        adaptador.dispatchTagDiscovered(tarjeta.etiqueta());
        assertEquals("04A1B2C3D4E5F6", pagina.respuesta("1").getJSObject("data").getString("uid"));
        assertArrayEquals(new TarjetaNtag(TarjetaNtag.NTAG213, UID).memoria(), tarjeta.memoria());
    }
}
