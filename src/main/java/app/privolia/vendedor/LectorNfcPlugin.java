package app.privolia.vendedor;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lee las tarjetas NFC con el lector del móvil o con un lector USB, y graba en
 * tarjetas NTAG la dirección del servidor.
 *
 * Cuando el lector USB se conecta, se desconecta o falla, se avisa a la página.
 */
@CapacitorPlugin(name = "LectorNfc")
public class LectorNfcPlugin extends Plugin implements NfcAdapter.ReaderCallback {

    // Solo NFC-A: las tarjetas son NTAG213/215/216.
    private static final int FLAGS = NfcAdapter.FLAG_READER_NFC_A;

    // Hueco del espejo: el UID (14 hex), una "x" y el contador (6 hex), que el chip escribe al leerse.
    private static final String ESPEJO = "00000000000000x000000";

    private NfcAdapter adaptador;
    private LectorUsb lectorUsb;

    // Llamada pendiente de programar: la próxima tarjeta se graba en vez de leerse.
    private final AtomicReference<PluginCall> programacion = new AtomicReference<>();

    // Graba en la próxima tarjeta que se acerque la dirección del servidor.
    @PluginMethod
    public void programar(PluginCall call) {
        String base = call.getString("base", "");
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            call.reject("La dirección del servidor debe empezar con http:// o https://");
            return;
        }

        // La respuesta llega cuando se acerque la tarjeta, no vuelve sola.
        call.setKeepAlive(true);
        PluginCall anterior = programacion.getAndSet(call);
        if (anterior != null) anterior.reject("cancelado");
    }

    @PluginMethod
    public void cancelarProgramacion(PluginCall call) {
        PluginCall anterior = programacion.getAndSet(null);
        if (anterior != null) anterior.reject("cancelado");
        call.resolve();
    }

    @Override
    public void load() {
        adaptador = NfcAdapter.getDefaultAdapter(getContext());

        lectorUsb = new LectorUsb(getContext(), new LectorUsb.Oyente() {
            @Override public void conectado(String nombre) {
                JSObject datos = new JSObject();
                datos.put("usb", true);
                datos.put("nombre", nombre);
                notifyListeners("lector", datos);
            }

            @Override public void desconectado() {
                JSObject datos = new JSObject();
                datos.put("usb", false);
                notifyListeners("lector", datos);
            }

            @Override public void tarjeta(String uid, String url) {
                JSObject tarjeta = RelojPlugin.leer(getContext(), new JSObject());
                tarjeta.put("uid", uid);
                tarjeta.put("url", url);
                tarjeta.put("origen", "usb");
                notifyListeners("tarjeta", tarjeta);
            }

            @Override public void error(String mensaje) {
                JSObject datos = new JSObject();
                datos.put("usb", lectorUsb != null && lectorUsb.conectado());
                datos.put("error", mensaje);
                notifyListeners("lector", datos);
            }
        });
        lectorUsb.buscar();
    }

    @PluginMethod
    public void estado(PluginCall call) {
        JSObject datos = new JSObject();
        datos.put("disponible", adaptador != null);
        datos.put("activado", adaptador != null && adaptador.isEnabled());
        datos.put("usb", lectorUsb != null && lectorUsb.conectado());
        if (lectorUsb != null && lectorUsb.conectado()) datos.put("nombreUsb", lectorUsb.nombre());
        call.resolve(datos);
    }

    // Al llegar un intent nuevo se vuelve a buscar el lector USB.
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        if (lectorUsb != null) lectorUsb.buscar();
    }

    @Override
    protected void handleOnDestroy() {
        if (lectorUsb != null) lectorUsb.soltar();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void activar(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            encender();
            call.resolve();
        });
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        encender();
        if (lectorUsb != null) lectorUsb.buscar();
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        if (adaptador != null) adaptador.disableReaderMode(getActivity());
    }

    private void encender() {
        if (adaptador == null || !adaptador.isEnabled()) return;
        adaptador.enableReaderMode(getActivity(), this, FLAGS, null);
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Si se ha pedido programar, esta tarjeta no se lee: se graba.
        PluginCall grabando = programacion.getAndSet(null);
        if (grabando != null) {
            try {
                grabar(tag, grabando.getString("base", ""));
                JSObject respuesta = new JSObject();
                respuesta.put("uid", hex(tag.getId()));
                grabando.resolve(respuesta);
            } catch (Exception e) {
                grabando.reject(e.getMessage() == null ? "No se pudo grabar. Mantén la tarjeta quieta e inténtalo de nuevo." : e.getMessage());
            }
            return;
        }

        JSObject tarjeta = RelojPlugin.leer(getContext(), new JSObject());
        tarjeta.put("uid", hex(tag.getId()));
        tarjeta.put("url", leerUrl(tag));
        notifyListeners("tarjeta", tarjeta);
    }

    // Escribe un mensaje NDEF con un registro URI desde la página 4 y activa el espejo
    // del chip justo detrás de la dirección, junto con el contador de lecturas.
    //
    // Si la tarjeta tiene contraseña o está bloqueada, el chip contesta NAK y se avisa.
    private static void grabar(Tag tag, String base) throws IOException {
        NfcA nfc = NfcA.get(tag);
        if (nfc == null) throw new IOException("Esta tarjeta no es NTAG.");

        // El esquema va como código de prefijo del registro URI.
        boolean https = base.startsWith("https://");
        String url = base.substring(https ? 8 : 7).replaceAll("/+$", "") + "/c?uid=";
        byte[] uri = (url + ESPEJO).getBytes(StandardCharsets.US_ASCII);
        if (uri.length > 200) throw new IOException("La dirección del servidor es demasiado larga.");

        int carga = uri.length + 1;            // prefijo + URI
        // Redondeado a páginas completas de 4 bytes.
        byte[] tlv = new byte[(carga + 6 + 1 + 3) / 4 * 4];
        int i = 0;
        tlv[i++] = 0x03;                       // TLV NDEF
        tlv[i++] = (byte) (carga + 4);         // su longitud
        tlv[i++] = (byte) 0xD1;                // MB + ME + SR, well-known
        tlv[i++] = 0x01;                       // longitud del tipo
        tlv[i++] = (byte) carga;               // longitud de la carga
        tlv[i++] = 0x55;                       // tipo "U": URI
        tlv[i++] = (byte) (https ? 0x04 : 0x03); // "https://" o "http://"
        System.arraycopy(uri, 0, tlv, i, uri.length);
        i += uri.length;
        tlv[i] = (byte) 0xFE;                  // terminador

        // Byte, contado desde el inicio de la página 4, donde el chip escribe el espejo.
        int hueco = url.length() + 7;

        nfc.connect();
        try {
            // GET_VERSION: el byte 2 indica NTAG y el 6 el tamaño.
            byte[] version = nfc.transceive(new byte[] { 0x60 });
            if (version.length < 7 || version[2] != 0x04) {
                throw new IOException("Esta tarjeta no es NTAG213, 215 ni 216.");
            }

            // Página de configuración de cada modelo.
            int config;
            if (version[6] == 0x0F) config = 41;  // NTAG213
            else if (version[6] == 0x11) config = 131; // NTAG215
            else if (version[6] == 0x13) config = 227; // NTAG216
            else throw new IOException("Esta tarjeta no es NTAG213, 215 ni 216.");
            // Los datos acaban antes de la página de bloqueo que precede a la configuración.
            if (4 + tlv.length / 4 > config - 1) throw new IOException("La dirección del servidor es demasiado larga para esta tarjeta.");

            // Páginas de datos desde la 4.
            for (int p = 0; p < tlv.length; p += 4) {
                escribir(nfc, 4 + p / 4, tlv[p], tlv[p + 1], tlv[p + 2], tlv[p + 3]);
            }

            byte[] anterior = nfc.transceive(new byte[] { 0x30, (byte) config });
            if (anterior.length < 8) throw new IOException("No se pudo leer la configuración de la tarjeta.");

            // Espejo de UID y contador, con su byte y su página.
            byte espejo = (byte) (((hueco % 4) << 4) | 0xC0 | (anterior[0] & 0x0F));

            escribir(nfc, config, espejo, anterior[1], (byte) (4 + hueco / 4), anterior[3]);
            // Activa el contador de lecturas NFC.
            escribir(nfc, config + 1, (byte) (0x10 | anterior[4]), anterior[5], anterior[6], anterior[7]);
        } finally { nfc.close(); }
    }

    private static void escribir(NfcA nfc, int pagina, byte a, byte b, byte c, byte d) throws IOException {
        byte[] r = nfc.transceive(new byte[] { (byte) 0xA2, (byte) pagina, a, b, c, d });
        // El chip responde con un ACK de 4 bits (0xA); cualquier otra cosa es un fallo.
        if (r.length != 1 || (r[0] & 0x0F) != 0x0A) {
            throw new IOException("La tarjeta rechazó la escritura. ¿Tiene contraseña o está bloqueada?");
        }
    }

    private static String leerUrl(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        NdefMessage mensaje = ndef == null ? null : ndef.getCachedNdefMessage();
        if (mensaje == null) return null;

        for (NdefRecord registro : mensaje.getRecords()) {
            Uri uri = registro.toUri();
            if (uri != null) return uri.toString();
        }
        return null;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }
}
