/*
 * Stand-in for the USB link to the CCID reader: the connection's bulk transfers reach the
 * LectorCcid that is plugged in. Claiming the interface is Robolectric's.
 */
package app.privolia.vendedor.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowLectorCcid extends ShadowUsbDeviceConnection {
    @Implementation
    protected int bulkTransfer(UsbEndpoint canal, byte[] datos, int largo, int espera) {
        return LectorCcid.enchufado.transferir(canal, datos, largo);
    }
}
