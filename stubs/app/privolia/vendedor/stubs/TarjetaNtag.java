/*
 * Stand-in for an NTAG213/215/216 card, a device that isn't here. It keeps the card's page memory
 * and answers what a reader sends it through NfcA: GET_VERSION (0x60) with the model's version
 * bytes, READ (0x30) with 16 bytes from a page, WRITE (0xA2) with the 4-bit ACK, or a NAK for a
 * page that the static lock bits lock. etiqueta() is the Tag the phone's adapter hands over: the
 * id, NfcA and, when the memory holds an NDEF message, Ndef with that message cached.
 */
package app.privolia.vendedor.stubs;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class TarjetaNtag {
    /** Byte 6 of GET_VERSION: the memory size of each model. */
    public static final int NTAG213 = 0x0F, NTAG215 = 0x11, NTAG216 = 0x13;

    private static final Map<Tag, TarjetaNtag> PRESENTES = new HashMap<>();

    private final int modelo;
    private final byte[] uid;
    private final byte[] memoria;

    /** A blank card; a model other than the three has NTAG213's memory. */
    public TarjetaNtag(int modelo, byte[] uid) {
        this.modelo = modelo;
        this.uid = uid;
        int config = modelo == NTAG216 ? 227 : modelo == NTAG215 ? 131 : 41;
        memoria = new byte[(config + 4) * 4];
        // Factory configuration: MIRROR 0x04, MIRROR_PAGE 0, AUTH0 0xFF; ACCESS 0.
        System.arraycopy(new byte[] {0x04, 0, 0, (byte) 0xFF, 0, 0x05, 0, 0}, 0, memoria, config * 4, 8);
    }

    static TarjetaNtag de(Tag tag) {
        return PRESENTES.get(tag);
    }

    public byte[] pagina(int pagina) {
        return Arrays.copyOfRange(memoria, pagina * 4, pagina * 4 + 4);
    }

    public byte[] memoria() {
        return memoria.clone();
    }

    /** Sets the static lock bit of a page from 3 to 15. */
    public void bloquear(int pagina) {
        memoria[10 + pagina / 8] |= (byte) (1 << (pagina % 8));
    }

    private boolean bloqueada(int pagina) {
        int bits = (memoria[10] & 0xFF) | (memoria[11] & 0xFF) << 8;
        return pagina < 3 || pagina >= memoria.length / 4 || (pagina < 16 && (bits >> pagina & 1) != 0);
    }

    /** Writes message as an NDEF TLV from page 4. */
    public void grabarNdef(NdefMessage mensaje) {
        byte[] ndef = mensaje.toByteArray();
        memoria[16] = 0x03;
        memoria[17] = (byte) ndef.length;
        System.arraycopy(ndef, 0, memoria, 18, ndef.length);
        memoria[18 + ndef.length] = (byte) 0xFE;
    }

    private NdefMessage ndef() {
        if (memoria[16] != 0x03) return null;
        try {
            return new NdefMessage(Arrays.copyOfRange(memoria, 18, 18 + (memoria[17] & 0xFF)));
        } catch (FormatException ilegible) {
            return null;
        }
    }

    byte[] responder(byte[] orden) {
        switch (orden[0]) {
            case 0x60:
                return new byte[] {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, (byte) modelo, 0x03};
            case 0x30: {
                byte[] leido = new byte[16];
                for (int i = 0; i < 16; i++) leido[i] = memoria[((orden[1] & 0xFF) * 4 + i) % memoria.length];
                return leido;
            }
            case (byte) 0xA2: {
                int pagina = orden[1] & 0xFF;
                if (bloqueada(pagina)) return new byte[] {0x00};
                System.arraycopy(orden, 2, memoria, pagina * 4, 4);
                return new byte[] {0x0A};
            }
            default:
                return new byte[] {0x00};
        }
    }

    public Tag etiqueta() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
        NdefMessage mensaje = ndef();
        Tag tag;
        if (mensaje == null) {
            tag = Tag.createMockTag(uid, new int[] {TagTechnology.NFC_A}, new Bundle[] {nfcA}, 0);
        } else {
            Bundle ndef = new Bundle();
            ndef.putParcelable("ndefmsg", mensaje);
            ndef.putInt("ndefmaxlength", memoria.length - 16);
            ndef.putInt("ndefcardstate", 2);
            ndef.putInt("ndeftype", 2);
            tag = Tag.createMockTag(uid, new int[] {TagTechnology.NFC_A, TagTechnology.NDEF},
                    new Bundle[] {nfcA, ndef}, 0);
        }
        PRESENTES.put(tag, this);
        return tag;
    }
}
