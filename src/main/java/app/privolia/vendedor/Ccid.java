/*
 * Static helpers for talking to a card reader over CCID bulk transfers and for reading the data
 * that comes back. mensaje frames a command with a caller-chosen sequence byte, and leerRespuesta
 * splits a bulk-in buffer into status fields and payload. bien and sinEstado then inspect the APDU
 * carried in that payload. direccionNdef pulls a URI out of a tag memory dump, while hex and unir
 * format and join byte arrays.
 */
package app.privolia.vendedor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Lo mínimo del protocolo CCID (USB Device Class 0x0B) que usa un lector de
 * tarjetas genérico: armar comandos y leer respuestas. Los campos multibyte
 * son little-endian.
 */
final class Ccid {
    // bMessageType (host -> lector)
    static final byte ICC_POWER_ON = 0x62;
    static final byte XFR_BLOCK    = 0x6F;
    static final byte GET_SLOT_STATUS = 0x65;

    /** Estado de la tarjeta cuando no hay tarjeta en el slot. */
    static final int SIN_TARJETA = 2;

    /** Payload de respuesta ya decodificado. */
    static final class Respuesta {
        /**
         * tarjeta is compared with SIN_TARJETA to detect an empty slot; datos holds exactly
         * dwLength bytes from the response.
         */
        final int tarjeta;     // bStatus & 3: 0 con tarjeta, 2 sin, 1 inactiva
        final int resultado;   // bStatus >> 6: 0 ok, 1 error, 2 extensión de tiempo
        final int error;       // bError cuando resultado != 0
        final byte[] datos;

        Respuesta(int tarjeta, int resultado, int error, byte[] datos) {
            this.tarjeta = tarjeta;
            this.resultado = resultado;
            this.error = error;
            this.datos = datos;
        }
    }

    private Ccid() {}

    /** Arma la cabecera de 10 bytes (tipo, dwLength, slot, secuencia; el resto en 0) + datos. */
    static byte[] mensaje(byte tipo, byte secuencia, byte[] datos) {
        // The length is written little-endian. For example, 300 bytes (0x012C) gives m[1]=0x2C,
        // m[2]=0x01, m[3]=m[4]=0.
        int n = datos == null ? 0 : datos.length;
        byte[] m = new byte[10 + n];
        m[0] = tipo;
        m[1] = (byte) n; m[2] = (byte) (n >> 8); m[3] = (byte) (n >> 16); m[4] = (byte) (n >> 24);
        // Slot is always 0, and bytes 7 to 9 keep their zero default from array creation.
        m[5] = 0; // slot
        m[6] = secuencia;
        if (n > 0) System.arraycopy(datos, 0, m, 10, n);
        return m;
    }

    /** Parsea la respuesta del bulk-in (leídos `largo` bytes en `crudo`). */
    static Respuesta leerRespuesta(byte[] crudo, int largo) throws IOException {
        if (largo < 10) throw new IOException("Respuesta incompleta del lector");
        // dwLength is read little-endian. A top byte of 0x80 or more makes n negative, and that
        // case is rejected below.
        int n = (crudo[1] & 0xFF) | ((crudo[2] & 0xFF) << 8)
                | ((crudo[3] & 0xFF) << 16) | ((crudo[4] & 0xFF) << 24);
        if (n < 0 || 10 + n > largo) throw new IOException("Respuesta cortada del lector");
        byte[] datos = new byte[n];
        System.arraycopy(crudo, 10, datos, 0, n);
        // The status byte is crudo[7] and the error byte is crudo[8]. For example, status 0x42
        // gives tarjeta 2 (no card) and resultado 1 (failed). The masks keep a negative signed
        // byte from leaking sign bits.
        return new Respuesta(crudo[7] & 0x03, (crudo[7] >> 6) & 0x03, crudo[8] & 0xFF, datos);
    }

    /** Una respuesta ISO 7816-4 correcta termina en 9000. */
    static boolean bien(byte[] apdu) {
        // Only the last two bytes are checked: ...90 00 gives true, while null or fewer than two
        // bytes gives false.
        return apdu != null && apdu.length >= 2
                && (apdu[apdu.length - 2] & 0xFF) == 0x90 && apdu[apdu.length - 1] == 0;
    }

    /** Datos de la respuesta quitando el estado de 2 bytes. */
    static byte[] sinEstado(byte[] apdu) {
        // Input shorter than two bytes yields an empty array instead of a negative size.
        byte[] d = new byte[Math.max(0, apdu.length - 2)];
        System.arraycopy(apdu, 0, d, 0, d.length);
        return d;
    }

    /**
     * Busca en un volcado (con o sin envoltura TLV) el primer registro NDEF
     * WELL_KNOWN/URI y devuelve su dirección con el prefijo abreviado expandido.
     * Null si no hay un enlace legible.
     */
    static String direccionNdef(byte[] b) {
        if (b == null || b.length < 4) return null;
        int i = 0;
        // Con envoltura TLV (tipo 3, Length de 1 o 3 bytes); sin ella, el
        // mensaje NDEF se lee desde el inicio.
        if ((b[0] & 0xFF) == 0x03 || (b[0] & 0xFF) == 0x00 || (b[0] & 0xFF) == 0x01) {
            // This skips every TLV until type 0x03. Null TLVs are one byte long, a 0xFE terminator
            // ends the search, and any other TLV is skipped by its one-byte length.
            while (i < b.length && (b[i] & 0xFF) != 0x03) {
                int t = b[i] & 0xFF;
                if (t == 0x00) { i++; continue; }       // TLV nulo
                if (t == 0xFE) return null;             // terminador: no hay NDEF
                if (i + 1 >= b.length) return null;     // TLV corrupto
                i += 2 + (b[i + 1] & 0xFF);             // Length de un byte
            }
            if (i + 1 >= b.length) return null;         // sin TLV de NDEF
            int largo = b[i + 1] & 0xFF;
            i += 2;
            // After an 0xFF marker, the two length bytes are skipped unread. Record bounds are
            // checked later against the array end only.
            if (largo == 0xFF) {                        // Length de tres bytes
                if (i + 1 >= b.length) return null;
                i += 2;
            }
        }
        // At least four bytes must remain from i: the header, the type length, and the first
        // payload-length byte, plus one more.
        while (i + 3 < b.length) {
            int cabecera = b[i] & 0xFF;
            boolean fin = (cabecera & 0x40) != 0;
            boolean sr = (cabecera & 0x10) != 0, il = (cabecera & 0x08) != 0;
            int tnf = cabecera & 0x07;
            int tLargo = b[i + 1] & 0xFF;
            int p = i + 2;
            int largo; // payload
            // A short record has a one-byte payload length. Otherwise the length is four bytes
            // big-endian, unlike the little-endian CCID fields.
            if (sr) { largo = b[p] & 0xFF; p++; }
            else if (p + 3 < b.length) {
                largo = ((b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16)
                        | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
                p += 4;
            } else return null;
            if (il) p++;                                // Length del id
            int tipo = p;
            // This skips the type and, when present, the id, whose length is the byte just before
            // the type.
            p += tLargo + (il ? (b[p - 1] & 0xFF) : 0);
            if (largo < 0 || p + largo > b.length) return null;
            if (tnf == 0x01 && tLargo == 1 && b[tipo] == 0x55 && largo >= 1) {
                int prefijo = b[p] & 0xFF;
                String resto = new String(b, p + 1, largo - 1, StandardCharsets.UTF_8);
                // A prefix index beyond the table adds nothing, so only the decoded remainder is
                // returned.
                return (prefijo < PREFIJOS.length ? PREFIJOS[prefijo] : "") + resto;
            }
            i = p + largo;                              // seguir con el siguiente registro
            // If the record's header has bit 0x40 set, the search ends with null instead of
            // reading further records.
            if (fin) return null;                       // último registro del mensaje
        }
        return null;
    }

    private static final String[] PREFIJOS = {
            "", "http://www.", "https://www.", "http://", "https://",
            "tel:", "mailto:",
    };

    /** Hex en mayúsculas, sin separadores ("CD8EBB0A"). */
    static String hex(byte[] bytes) {
        // Each byte becomes exactly two digits, negative bytes included, so -1 gives "FF".
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }

    /** Une partes binarias. */
    static byte[] unir(byte[]... partes) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : partes) o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
