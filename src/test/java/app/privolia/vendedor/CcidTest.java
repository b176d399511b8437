/*
 * Plain unit tests for the byte helpers in Ccid. They cover framing a command behind its ten-byte
 * header, splitting a reply into status fields and data, checking and stripping the two-byte
 * status word, and finding a URI in NDEF data with or without a surrounding TLV.
 */
package app.privolia.vendedor;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

public class CcidTest {
    private static byte[] bytes(int... valores) {
        byte[] b = new byte[valores.length];
        for (int i = 0; i < valores.length; i++) b[i] = (byte) valores[i];
        return b;
    }

    /** A short NDEF URI record (MB, ME, SR) with a prefix code and the rest of the address. */
    private static byte[] registroUri(int prefijo, String resto) {
        byte[] texto = resto.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[5 + texto.length];
        System.arraycopy(bytes(0xD1, 0x01, texto.length + 1, 0x55, prefijo), 0, r, 0, 5);
        System.arraycopy(texto, 0, r, 5, texto.length);
        return r;
    }

    @Test
    public void mensajeArmaLaCabecera() {
        byte[] m = Ccid.mensaje(Ccid.XFR_BLOCK, (byte) 7, new byte[300]);
        // A 300-byte payload makes 310 bytes in all. The header stores 300 as the little-endian
        // pair 0x2C, 0x01, with the sequence number 7 at offset 6.
        assertEquals(310, m.length);
        assertArrayEquals(bytes(0x6F, 0x2C, 0x01, 0, 0, 0, 7, 0, 0, 0), java.util.Arrays.copyOf(m, 10));
    }

    @Test
    public void leerRespuestaRechazaLoCortoYSeparaLoBueno() throws Exception {
        // Nine bytes are shorter than the header. The second reply declares five data bytes, but
        // only two follow within the twelve bytes read.
        assertThrows(IOException.class, () -> Ccid.leerRespuesta(new byte[9], 9));
        assertThrows(IOException.class, () -> Ccid.leerRespuesta(bytes(0x80, 5, 0, 0, 0, 0, 1, 0, 0, 0, 0x90, 0), 12));

        // The status byte 0x42 is split in two: its low two bits give tarjeta 2 and its top two
        // bits give resultado 1. The thirteenth byte lies past the twelve read, so it is not in
        // datos.
        Ccid.Respuesta r = Ccid.leerRespuesta(bytes(0x80, 2, 0, 0, 0, 0, 1, 0x42, 0xFE, 0, 0x90, 0x00, 0x55), 12);
        assertEquals(2, r.tarjeta);
        assertEquals(1, r.resultado);
        assertEquals(0xFE, r.error);
        assertArrayEquals(bytes(0x90, 0x00), r.datos);
    }

    @Test
    public void bienYSinEstado() {
        assertTrue(Ccid.bien(bytes(0x04, 0x90, 0x00)));
        assertFalse(Ccid.bien(bytes(0x6A, 0x82)));
        assertFalse(Ccid.bien(bytes(0x90)));
        assertArrayEquals(bytes(0x04, 0xA1), Ccid.sinEstado(bytes(0x04, 0xA1, 0x90, 0x00)));
        assertArrayEquals(new byte[0], Ccid.sinEstado(bytes(0x90)));
    }

    @Test
    public void direccionNdefConYSinEnvoltura() {
        byte[] registro = registroUri(0x04, "tienda.example/c?uid=1");
        assertEquals("https://tienda.example/c?uid=1", Ccid.direccionNdef(registro));

        // Here the record sits inside a 0x03 TLV, after another TLV with three value bytes and
        // before the 0xFE terminator. The same address must still come out.
        byte[] tlv = Ccid.unir(bytes(0x01, 0x03, 0xA0, 0x0C, 0x34, 0x03, registro.length), registro, bytes(0xFE));
        assertEquals("https://tienda.example/c?uid=1", Ccid.direccionNdef(tlv));

        assertEquals("tienda.example/x", Ccid.direccionNdef(registroUri(0x23, "tienda.example/x")));
        assertNull(Ccid.direccionNdef(bytes(0x00, 0x00, 0xFE, 0x00)));
    }
}
