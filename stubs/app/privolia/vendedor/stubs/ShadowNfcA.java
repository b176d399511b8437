/*
 * Stand-in for the NFC controller's link to a card: NfcA.transceive reaches the TarjetaNtag that
 * the tag came from. connect and close are Robolectric's.
 */
package app.privolia.vendedor.stubs;

import android.nfc.tech.NfcA;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(NfcA.class)
public class ShadowNfcA extends ShadowBasicTagTechnology {
    @RealObject private NfcA nfcA;

    @Implementation
    protected byte[] transceive(byte[] orden) {
        if (!nfcA.isConnected()) throw new IllegalStateException("Call connect() first!");
        return TarjetaNtag.de(nfcA.getTag()).responder(orden);
    }
}
