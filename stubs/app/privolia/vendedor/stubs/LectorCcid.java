/*
 * Stand-in for a CCID card reader on USB with a card on it, a device that isn't here. UsbManager
 * sees it as a device with a class-0x0B interface and two bulk endpoints; its connection
 * (ShadowLectorCcid) hands it the bulk transfers, and it answers as a reader does:
 * GET_SLOT_STATUS (no card / card present), ICC_POWER_ON and XFR_BLOCK, with the command's
 * sequence byte. The APDUs are worked out from the card it holds: its UID, and a Type 4 NDEF file
 * or Type 2 pages, with 9000 or an error status.
 */
package app.privolia.vendedor.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.nfc.NdefMessage;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public final class LectorCcid {
    private static final byte[] BIEN = {(byte) 0x90, 0x00}, NO_HAY = {0x6A, (byte) 0x82}, NO_VALE = {0x6D, 0x00};
    private static final byte[] APLICACION_NDEF = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};

    /** A card: its UID and either the Type 4 NDEF file (NLEN + message) or the Type 2 pages. */
    public static final class Tarjeta {
        final byte[] uid, archivo, paginas;

        private Tarjeta(byte[] uid, byte[] archivo, byte[] paginas) {
            this.uid = uid;
            this.archivo = archivo;
            this.paginas = paginas;
        }

        public static Tarjeta tipo4(byte[] uid, NdefMessage mensaje) {
            byte[] ndef = mensaje.toByteArray();
            byte[] archivo = new byte[ndef.length + 2];
            archivo[0] = (byte) (ndef.length >> 8);
            archivo[1] = (byte) ndef.length;
            System.arraycopy(ndef, 0, archivo, 2, ndef.length);
            return new Tarjeta(uid, archivo, null);
        }

        /** An NTAG215's pages, with the NDEF TLV of mensaje from page 4 if there is one. */
        public static Tarjeta tipo2(byte[] uid, NdefMessage mensaje) {
            TarjetaNtag ntag = new TarjetaNtag(TarjetaNtag.NTAG215, uid);
            if (mensaje != null) ntag.grabarNdef(mensaje);
            return new Tarjeta(uid, null, ntag.memoria());
        }
    }

    static LectorCcid enchufado;

    public final UsbDevice dispositivo;
    private Tarjeta tarjeta;
    private boolean encendida, vacioVisto, aplicacion, archivo;
    private byte[] respuesta;

    public LectorCcid(String nombre) {
        UsbInterface interfaz = new UsbInterface(0, 0, "CCID", 0x0B, 0, 0);
        interfaz.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuracion = new UsbConfiguration(1, "CCID", 0, 100);
        configuracion.setInterfaces(new UsbInterface[] {interfaz});
        dispositivo = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Privolia",
                nombre, "1.0", new UsbConfiguration[] {configuracion}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String paquete) { return "1"; }
                });
    }

    /** Plugs the reader in, with or without the app's permission to use it. */
    public void enchufar(Context contexto, boolean permitido) {
        enchufado = this;
        shadowOf(contexto.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(dispositivo, permitido);
    }

    /** Unplugs it: Android broadcasts the detach. */
    public void desenchufar(Context contexto) {
        shadowOf(contexto.getSystemService(UsbManager.class)).removeUsbDevice(dispositivo);
        contexto.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, dispositivo));
    }

    public synchronized void poner(Tarjeta tarjeta) {
        this.tarjeta = tarjeta;
    }

    /** Takes the card off and waits until the reader has reported the empty slot. */
    public synchronized void quitar() throws InterruptedException {
        tarjeta = null;
        encendida = false;
        vacioVisto = false;
        for (int i = 0; i < 20 && !vacioVisto; i++) wait(250);
    }

    synchronized int transferir(UsbEndpoint canal, byte[] datos, int largo) {
        if (canal.getDirection() == UsbConstants.USB_DIR_IN) {
            if (respuesta == null) return -1;
            int n = Math.min(largo, respuesta.length);
            System.arraycopy(respuesta, 0, datos, 0, n);
            respuesta = null;
            return n;
        }
        respuesta = contestar(Arrays.copyOf(datos, largo));
        return largo;
    }

    private byte[] contestar(byte[] orden) {
        byte secuencia = orden[6];
        if (tarjeta == null) {
            vacioVisto = true;
            notifyAll();
            // No card: status 2; any command but GET_SLOT_STATUS fails with ICC_MUTE.
            return orden[0] == 0x65 ? bloque((byte) 0x81, secuencia, 0x02, 0, new byte[0])
                    : bloque((byte) 0x80, secuencia, 0x42, 0xFE, new byte[0]);
        }
        switch (orden[0]) {
            case 0x65:
                return bloque((byte) 0x81, secuencia, encendida ? 0 : 1, 0, new byte[0]);
            case 0x62:
                encendida = true;
                aplicacion = archivo = false;
                return bloque((byte) 0x80, secuencia, 0, 0, new byte[] {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01});
            case 0x6F:
                return bloque((byte) 0x80, secuencia, 0, 0, apdu(Arrays.copyOfRange(orden, 10, orden.length)));
            default:
                return bloque((byte) 0x80, secuencia, 0x40, 0x00, new byte[0]);
        }
    }

    private byte[] apdu(byte[] a) {
        if (a.length < 5) return NO_VALE;
        int clase = a[0] & 0xFF, instruccion = a[1] & 0xFF;
        if (clase == 0xFF && instruccion == 0xCA) return unir(tarjeta.uid, BIEN);
        if (clase == 0x00 && instruccion == 0xA4 && a[2] == 0x04) {
            aplicacion = tarjeta.archivo != null && Arrays.equals(Arrays.copyOfRange(a, 5, 5 + a[4]), APLICACION_NDEF);
            return aplicacion ? BIEN : NO_HAY;
        }
        if (clase == 0x00 && instruccion == 0xA4 && a[2] == 0x00) {
            archivo = aplicacion && a[5] == (byte) 0xE1 && a[6] == 0x04;
            return archivo ? BIEN : NO_HAY;
        }
        if (clase == 0x00 && instruccion == 0xB0 && archivo) {
            int desde = (a[2] & 0xFF) << 8 | (a[3] & 0xFF);
            int hasta = Math.min(tarjeta.archivo.length, desde + (a[4] & 0xFF));
            return unir(Arrays.copyOfRange(tarjeta.archivo, desde, hasta), BIEN);
        }
        if (clase == 0xFF && instruccion == 0xB0 && tarjeta.paginas != null) {
            int desde = (a[3] & 0xFF) * 4;
            return unir(Arrays.copyOfRange(tarjeta.paginas, desde, desde + (a[4] & 0xFF)), BIEN);
        }
        return NO_VALE;
    }

    /** RDR_to_PC message: type, length (little-endian), slot 0, sequence, status, error, data. */
    private static byte[] bloque(byte tipo, byte secuencia, int estado, int error, byte[] datos) {
        byte[] cabeza = {tipo, (byte) datos.length, (byte) (datos.length >> 8), 0, 0, 0, secuencia,
                (byte) estado, (byte) error, 0};
        return unir(cabeza, datos);
    }

    private static byte[] unir(byte[] a, byte[] b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(a, 0, a.length);
        o.write(b, 0, b.length);
        return o.toByteArray();
    }
}
