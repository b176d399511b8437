/*
 * Turns named haptic requests from page script into vibrations on the view's thread. Each request
 * is posted to the view and then passes through several gates: the 45 ms throttle that applies
 * only to "seleccion", the system haptic setting, and a check that a vibrator exists. It then
 * tries the richest effect the device allows: composed primitives on API 30+, then predefined
 * effects on API 29+, then the view's own haptic feedback. The view and the vibrator are fixed at
 * construction.
 */
package app.privolia.vendedor;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.JavascriptInterface;

/**
 * Vibración táctil para la página del WebView:
 *
 *   toque("seleccion" | "suave" | "impacto" | "fuerte" |
 *         "exito" | "aviso" | "error" | "lectura")
 *
 * "seleccion" puede llegar en ráfaga: se descarta si la anterior fue hace menos
 * de 45 ms; el resto suena siempre.
 */
public class HapticaPuente {
    private final View vista;
    private final Vibrator vibrador;
    /**
     * This holds the time of the last request that passed the throttle, whatever its type. It
     * starts at 0, so the first request always passes. It is only touched in reproducir, which
     * always runs on the view's thread.
     */
    private long ultimo;

    public HapticaPuente(View vista) {
        this.vista = vista;
        Context c = vista.getContext();
        // If VibratorManager is unavailable, vibrador stays null and every request falls back to
        // the view's feedback.
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vm = (VibratorManager) c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrador = vm == null ? null : vm.getDefaultVibrator();
        } else {
            @SuppressWarnings("deprecation")
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            vibrador = v;
        }
    }

    /**
     * A null type becomes "", which matches no effect and ends in the generic VIRTUAL_KEY
     * feedback.
     */
    @JavascriptInterface
    public void toque(String tipo) {
        // La vibración se reproduce en el hilo de la interfaz.
        vista.post(() -> reproducir(tipo == null ? "" : tipo));
    }

    /** Respeta el ajuste del sistema de respuesta háptica. */
    private boolean activada() {
        try {
            // A missing setting defaults to 1 (on), and any error while reading it also counts as
            // on.
            return Settings.System.getInt(vista.getContext().getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
        } catch (Exception ignorado) {
            return true;
        }
    }

    private void reproducir(String tipo) {
        long ahora = System.currentTimeMillis();
        // Example: "seleccion" at 1000 ms plays. Another at 1030 ms (30 < 45) returns before
        // ultimo is updated, so one at 1046 ms still plays.
        if (tipo.equals("seleccion") && ahora - ultimo < 45) return;
        ultimo = ahora;
        // ultimo is updated before this check, so requests made while haptics are off still reset
        // the throttle window.
        if (!activada()) return;
        if (vibrador == null || !vibrador.hasVibrator()) {
            // Sin motor vibrador: respuesta háptica de la vista.
            vista.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            return;
        }
        // If composicion returns false, because primitives are unsupported or the type is unknown,
        // the next option is tried rather than failing.
        if (Build.VERSION.SDK_INT >= 30 && composicion(tipo)) return;
        if (Build.VERSION.SDK_INT >= 29 && predefinida(tipo)) return;
        // Tipo desconocido o sin soporte: respuesta háptica genérica de la vista.
        vista.performHapticFeedback(tipo.equals("seleccion")
                ? HapticFeedbackConstants.KEYBOARD_TAP : HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** Primitivas de composición (API 30+), si el motor las soporta todas. */
    private boolean composicion(String tipo) {
        // Unless all three primitives are supported, nothing is composed, so a partially capable
        // motor never plays an incomplete pattern.
        if (!vibrador.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_TICK,
                VibrationEffect.Composition.PRIMITIVE_CLICK,
                VibrationEffect.Composition.PRIMITIVE_QUICK_RISE)) return false;
        VibrationEffect.Composition c = VibrationEffect.startComposition();
        switch (tipo) {
            case "seleccion": c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK, 0.45f); break;
            case "suave":     c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK, 0.8f); break;
            case "impacto":   c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.7f); break;
            case "fuerte":    c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f); break;
            case "exito":
                c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.55f)
                 .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f, 85); break;
            case "aviso":
                c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f)
                 .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.55f, 110); break;
            case "error":
                c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.8f)
                 .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.8f, 65)
                 .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f, 65); break;
            case "lectura":   c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_QUICK_RISE, 0.6f)
                               .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1f, 20); break;
            default: return false;
        }
        vibrador.vibrate(c.compose());
        return true;
    }

    /** Efectos predefinidos del sistema (API 29+). */
    private boolean predefinida(String tipo) {
        int efecto;
        switch (tipo) {
            case "seleccion":
            // Several names share one predefined effect here, so these differences only exist on
            // the composition path.
            case "suave":     efecto = VibrationEffect.EFFECT_TICK; break;
            case "impacto":
            case "lectura":   efecto = VibrationEffect.EFFECT_CLICK; break;
            case "exito":
            case "aviso":     efecto = VibrationEffect.EFFECT_DOUBLE_CLICK; break;
            case "fuerte":    efecto = VibrationEffect.EFFECT_HEAVY_CLICK; break;
            case "error":
                vibrador.vibrate(VibrationEffect.createWaveform(
                        new long[]{0, 30, 60, 30, 60, 40}, -1));
                return true;
            default: return false;
        }
        vibrador.vibrate(VibrationEffect.createPredefined(efecto));
        return true;
    }
}
