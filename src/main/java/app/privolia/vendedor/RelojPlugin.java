package app.privolia.vendedor;

import android.content.Context;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.TimeZone;

/**
 * El reloj del dispositivo: la hora, la zona y si la hora es automática. Se da a la
 * página y va con cada lectura de tarjeta.
 */
@CapacitorPlugin(name = "Reloj")
public class RelojPlugin extends Plugin {

    @PluginMethod
    public void leer(PluginCall call) {
        call.resolve(leer(getContext(), new JSObject()));
    }

    // Pone las lecturas del reloj en datos y lo devuelve.
    static JSObject leer(Context contexto, JSObject datos) {
        datos.put("hora", System.currentTimeMillis());
        datos.put("zona", TimeZone.getDefault().getID());
        datos.put("automatica", Settings.Global.getInt(contexto.getContentResolver(),
                Settings.Global.AUTO_TIME, 0) != 0);
        return datos;
    }
}
