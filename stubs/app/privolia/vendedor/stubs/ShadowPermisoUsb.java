/*
 * Stand-in for the system's USB permission dialog: UsbManager.requestPermission keeps the
 * request, and responder answers it as the user would, granting or not, through the app's
 * PendingIntent. The rest of UsbManager is Robolectric's.
 */
package app.privolia.vendedor.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbManager.class)
public class ShadowPermisoUsb extends ShadowUsbManager {
    public static PendingIntent pedido;
    private static UsbDevice pedidoPara;

    @Implementation
    protected void requestPermission(UsbDevice dispositivo, PendingIntent respuesta) {
        pedido = respuesta;
        pedidoPara = dispositivo;
    }

    /** The user's answer to the dialog. */
    public static void responder(Context contexto, boolean concedido) throws PendingIntent.CanceledException {
        if (concedido) shadowOf(contexto.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(pedidoPara, true);
        pedido.send(contexto, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, pedidoPara)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, concedido));
    }
}
