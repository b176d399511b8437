/*
 * Stand-in for the system's print service, which Robolectric doesn't have: PrintManager.print
 * takes the job (name, document adapter, attributes) and keeps it in TRABAJOS for a run to see.
 * Each start of the host (Anfitrion) begins with none.
 */
package app.privolia.vendedor.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class ShadowServicioImpresion {
    /** A job as the print service received it. */
    public static final class Trabajo {
        public final String nombre;
        public final PrintDocumentAdapter documento;
        public final PrintAttributes atributos;

        Trabajo(String nombre, PrintDocumentAdapter documento, PrintAttributes atributos) {
            this.nombre = nombre;
            this.documento = documento;
            this.atributos = atributos;
        }
    }

    public static final List<Trabajo> TRABAJOS = new ArrayList<>();

    @Implementation
    protected PrintJob print(String nombre, PrintDocumentAdapter documento, PrintAttributes atributos) {
        TRABAJOS.add(new Trabajo(nombre, documento, atributos));
        return null;
    }

}
