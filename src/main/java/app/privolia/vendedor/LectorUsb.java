package app.privolia.vendedor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.io.IOException;

/**
 * Lector de tarjetas por USB que sigue el estándar CCID.
 *
 * Se pregunta periódicamente si hay tarjeta y, solo cuando aparece una, se leen su
 * número y la dirección NDEF que lleve grabada.
 */
final class LectorUsb {

    private static final String PERMISO = "app.privolia.vendedor.PERMISO_USB";
    private static final int ESPERA_MS = 2000;

    // GET DATA del UID (PC/SC parte 3).
    private static final byte[] PEDIR_UID = new byte[] { (byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00 };

    private final UsbManager usb;
    private final Context contexto;
    private final Oyente oyente;

    private volatile boolean activo;
    private Thread hilo;
    private UsbDeviceConnection conexion;
    private UsbDevice dispositivo;
    private UsbInterface interfaz;
    private UsbEndpoint salida;
    private UsbEndpoint entrada;
    private byte secuencia;

    interface Oyente {
        void conectado(String nombre);
        void desconectado();
        void tarjeta(String uid, String url);
        void error(String mensaje);
    }

    LectorUsb(Context contexto, Oyente oyente) {
        this.contexto = contexto.getApplicationContext();
        this.usb = (UsbManager) contexto.getSystemService(Context.USB_SERVICE);
        this.oyente = oyente;

        // Recibe la desconexión del lector y la respuesta al diálogo de permiso.
        IntentFilter filtro = new IntentFilter();
        filtro.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filtro.addAction(PERMISO);
        ContextCompat.registerReceiver(this.contexto, receptor, filtro, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private final BroadcastReceiver receptor = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            UsbDevice d = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(i.getAction())) {
                if (d != null && dispositivo != null && d.getDeviceId() == dispositivo.getDeviceId()) cerrar(true);
            } else if (PERMISO.equals(i.getAction())) {
                if (d != null && usb.hasPermission(d)) abrir(d);
                else oyente.error("Sin permiso para usar el lector USB. Desconéctalo y vuelve a conectarlo para aceptar.");
            }
        }
    };

    boolean conectado() { return conexion != null; }

    String nombre() {
        if (dispositivo == null) return null;
        String n = dispositivo.getProductName();
        return n == null || n.isEmpty() ? "Lector USB" : n;
    }

    /** Mira si hay algún lector enchufado y, si ya tiene permiso, se conecta solo. */
    void buscar() {
        if (usb == null || conexion != null) return;

        for (UsbDevice d : usb.getDeviceList().values()) {
            if (interfazDeTarjetas(d) == null) continue;

            if (usb.hasPermission(d)) {
                abrir(d);
            } else {
                // La respuesta llega al receiver registrado en el constructor.
                Intent pregunta = new Intent(PERMISO).setPackage(contexto.getPackageName());
                int banderaMutable = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
                usb.requestPermission(d, PendingIntent.getBroadcast(contexto, 0, pregunta, banderaMutable));
            }
            return;
        }
    }

    /** La interfaz por donde se habla con las tarjetas. */
    private static UsbInterface interfazDeTarjetas(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface intf = d.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) return intf; // clase 11: tarjetas
        }
        // Los lectores de este fabricante pueden no anunciar la clase: vale la primera
        // interfaz con al menos dos canales.
        if (d.getVendorId() == 0x072F) {
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                if (d.getInterface(i).getEndpointCount() >= 2) return d.getInterface(i);
            }
        }
        return null;
    }

    private synchronized void abrir(UsbDevice d) {
        if (conexion != null) return;

        UsbInterface intf = interfazDeTarjetas(d);
        if (intf == null) return;

        // Las órdenes y las respuestas van por los dos canales bulk.
        UsbEndpoint entrada = null, salida = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint e = intf.getEndpoint(i);
            if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (e.getDirection() == UsbConstants.USB_DIR_OUT) salida = e;
            else entrada = e;
        }

        UsbDeviceConnection c = usb.openDevice(d);
        if (salida == null || entrada == null || c == null || !c.claimInterface(intf, true)) {
            if (c != null) c.close();
            oyente.error("No se pudo abrir el lector USB.");
            return;
        }

        dispositivo = d;
        conexion = c;
        interfaz = intf;
        this.salida = salida;
        this.entrada = entrada;
        activo = true;
        hilo = new Thread(this::vigilar, "lector-usb");
        hilo.start();
        oyente.conectado(nombre());
    }

    synchronized void cerrar(boolean avisar) {
        activo = false;
        if (hilo != null) hilo.interrupt();
        hilo = null;
        if (conexion != null) {
            try { conexion.releaseInterface(interfaz); } catch (Exception ignorada) { }
            conexion.close();
        }
        conexion = null;
        dispositivo = null;
        if (avisar) oyente.desconectado();
    }

    // --- sondeo del lector ---

    private void vigilar() {
        boolean habia = false;

        while (activo) {
            boolean hay = false;
            try {
                // Se pregunta el estado de la ranura; solo al aparecer una tarjeta se lee.
                Ccid.Respuesta estado = enviar(Ccid.GET_SLOT_STATUS, new byte[0]);
                hay = estado.tarjeta != Ccid.SIN_TARJETA;

                if (hay && !habia) leerTarjeta();
                habia = hay;

                Thread.sleep(250);
            } catch (InterruptedException fin) {
                return;
            } catch (IOException error) {
                if (!activo) return;
                habia = false;
                oyente.error(error.getMessage() == null ? "El lector no respondió." : error.getMessage());
                try { Thread.sleep(1000); } catch (InterruptedException fin) { return; }
            }
        }
    }

    private void leerTarjeta() throws IOException {
        Ccid.Respuesta encendida = enviar(Ccid.ICC_POWER_ON, new byte[0]);
        if (encendida.resultado != 0) throw new IOException("No se pudo leer la tarjeta. Déjala quieta sobre el lector.");

        // El UID primero, y la dirección después.
        byte[] uid = apdu(PEDIR_UID);
        if (!Ccid.bien(uid)) throw new IOException("No se pudo leer el número de la tarjeta.");

        // Se prueba como tipo 4 y, si no hay dirección, como tipo 2.
        String url = leerNdefTipo4();
        if (url == null) url = leerNdefTipo2();

        oyente.tarjeta(Ccid.hex(Ccid.sinEstado(uid)), url);
    }

    // Tipo 4 (ISO-DEP).

    // SELECT de la aplicación NDEF por su nombre, D2760000850101.
    private static final byte[] ELEGIR_NDEF = new byte[] {
            0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01, 0x00 };

    // SELECT del archivo NDEF E104.
    private static final byte[] ELEGIR_ARCHIVO = new byte[] { 0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, (byte) 0xE1, 0x04 };

    private String leerNdefTipo4() throws IOException {
        if (!Ccid.bien(apdu(ELEGIR_NDEF)) || !Ccid.bien(apdu(ELEGIR_ARCHIVO))) return null;

        // Los dos primeros bytes dan la longitud del mensaje.
        byte[] cabeza = apdu(new byte[] { 0x00, (byte) 0xB0, 0x00, 0x00, 0x02 });
        if (!Ccid.bien(cabeza) || cabeza.length < 4) return null;

        int largo = ((cabeza[0] & 0xFF) << 8) | (cabeza[1] & 0xFF);
        if (largo <= 0 || largo > 1024) return null;

        byte[] mensaje = new byte[0];
        // Se lee en trozos de hasta 58 bytes, saltando los dos de longitud.
        for (int desde = 2; desde < largo + 2; ) {
            int pedir = Math.min(0x3A, (largo + 2) - desde);
            byte[] r = apdu(new byte[] { 0x00, (byte) 0xB0, (byte) (desde >> 8), (byte) desde, (byte) pedir });
            if (!Ccid.bien(r)) return null;
            byte[] datos = Ccid.sinEstado(r);
            if (datos.length == 0) break;

            mensaje = Ccid.unir(mensaje, datos);
            desde += datos.length;
        }

        return Ccid.direccionNdef(mensaje);
    }

    // Tipo 2 (MIFARE Ultralight / NTAG): páginas de 4 bytes desde la 4.
    private String leerNdefTipo2() throws IOException {
        byte[] todo = new byte[0];
        for (int p = 4; p < 52; p += 4) {
            // READ BINARY de 16 bytes (4 páginas) desde la página p.
            byte[] r = apdu(new byte[] { (byte) 0xFF, (byte) 0xB0, 0x00, (byte) p, 0x10 });
            if (!Ccid.bien(r)) break;
            todo = Ccid.unir(todo, Ccid.sinEstado(r));

            String url = Ccid.direccionNdef(todo);
            if (url != null) return url;
        }
        return null;
    }

    private byte[] apdu(byte[] orden) throws IOException {
        Ccid.Respuesta r = enviar(Ccid.XFR_BLOCK, orden);
        if (r.resultado != 0) throw new IOException("La tarjeta se movió. Vuelve a ponerla sobre el lector.");
        return r.datos;
    }

    // --- el paquete de CCID ---

    private synchronized Ccid.Respuesta enviar(byte comando, byte[] datos) throws IOException {
        if (conexion == null) throw new IOException("Lector desconectado");

        byte seq = secuencia++;
        byte[] paquete = Ccid.mensaje(comando, seq, datos);

        if (conexion.bulkTransfer(salida, paquete, paquete.length, ESPERA_MS) != paquete.length) {
            throw new IOException("El lector no recibió la orden.");
        }

        byte[] respuesta = new byte[Math.max(entrada.getMaxPacketSize(), 64) * 8 + 10];
        while (true) {
            int leido = conexion.bulkTransfer(entrada, respuesta, respuesta.length, ESPERA_MS);
            if (leido < 0) throw new IOException("El lector no respondió.");

            // La cabecera trae la secuencia: se descartan respuestas a otras órdenes.
            if (leido >= 7 && respuesta[6] != seq) continue;

            Ccid.Respuesta r = Ccid.leerRespuesta(respuesta, leido);
            if (r.resultado == 2) {
                // El lector pide más tiempo: se espera la respuesta definitiva.
                continue;
            }
            return r;
        }
    }

    void soltar() {
        cerrar(false);
        try {
            contexto.unregisterReceiver(receptor);
        } catch (Exception ignorada) { }
    }

}
