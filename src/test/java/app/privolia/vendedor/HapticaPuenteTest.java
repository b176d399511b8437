/*
 * Tests the vibration bridge that the page reaches as ImpulsoHaptica. Each check reads the
 * primitives of the last effect from the shadow vibrator once the main looper has run.
 */
package app.privolia.vendedor;

import android.os.VibrationEffect;
import android.os.VibratorManager;
import android.provider.Settings;

import app.privolia.vendedor.stubs.Anfitrion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;
import java.util.List;

import static android.os.VibrationEffect.Composition.PRIMITIVE_CLICK;
import static android.os.VibrationEffect.Composition.PRIMITIVE_TICK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HapticaPuenteTest {
    private MainActivity app;
    private HapticaPuente puente;
    private ShadowVibrator vibrador;

    @Before
    public void arrancar() {
        app = Anfitrion.arrancar(null).get();
        puente = (HapticaPuente) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("ImpulsoHaptica");
        vibrador = shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator());
        // The device is told it supports tick, click and quick rise, while the expected effects
        // use only tick and click.
        vibrador.setSupportedPrimitives(Arrays.asList(PRIMITIVE_TICK, PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_QUICK_RISE));
    }

    private static ShadowVibrator.PrimitiveEffect primitiva(int id, float fuerza, int retraso) {
        return new ShadowVibrator.PrimitiveEffect(id, fuerza, retraso);
    }

    private List<ShadowVibrator.PrimitiveEffect> toque(String tipo) {
        puente.toque(tipo);
        // The main looper runs before reading, so any work the bridge posted has already played.
        Anfitrion.esperar();
        return vibrador.getPrimitiveSegmentsInPrimitiveEffects();
    }

    @Test
    public void cadaTipoDaSuEfecto() {
        // A success is two clicks: a softer one at strength 0.55, then a full one 85 ms later.
        assertEquals(Arrays.asList(primitiva(PRIMITIVE_CLICK, 0.55f, 0), primitiva(PRIMITIVE_CLICK, 1f, 85)), toque("exito"));
    }

    @Test
    public void seleccionSeguidaSeDescartaYElAjusteApagadoCalla() throws Exception {
        List<ShadowVibrator.PrimitiveEffect> seleccion = Arrays.asList(primitiva(PRIMITIVE_TICK, 0.45f, 0));
        List<ShadowVibrator.PrimitiveEffect> fuerte = Arrays.asList(primitiva(PRIMITIVE_CLICK, 1f, 0));
        assertEquals(seleccion, toque("seleccion"));
        assertEquals(fuerte, toque("fuerte"));
        // A selection that comes right after the strong touch is dropped, so the last effect
        // recorded is still the strong click.
        assertEquals(fuerte, toque("seleccion"));
        // Waiting 50 ms moves the next selection outside the window in which it would be dropped.
        Thread.sleep(50);
        assertEquals(seleccion, toque("seleccion"));

        // With the system haptic setting off, the strong touch plays nothing, and the earlier
        // selection stays the last effect.
        Settings.System.putInt(app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        assertEquals(seleccion, toque("fuerte"));
    }
}
