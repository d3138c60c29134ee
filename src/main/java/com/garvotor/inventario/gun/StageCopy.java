/*
 * Spanish interface text for the three stages, indexed 0 handheld, 1 scale, 2 scanner; an index
 * outside 0..2 throws ArrayIndexOutOfBoundsException.
 */
package com.garvotor.inventario.gun;

import java.util.Locale;

public final class StageCopy {
    public static String plural(int stage) { return new String[]{"handhelds","básculas","escáneres"}[stage]; }
    public static String singular(int stage) { return new String[]{"Handheld","Báscula","Escáner"}[stage]; }
    /**
     * Only stage 1 (básculas) is grammatically feminine, so it gets "Cuántas".
     */
    public static String question(int stage) { return "¿" + (stage == 1 ? "Cuántas " : "Cuántos ") + plural(stage) + " hay en total en la sucursal?"; }
    public static String instruction(int stage) {
        if (stage == 2) return "Incluya todos los escáneres: alámbricos e inalámbricos, de cualquier marca o modelo, funcionen o no.";
        return stage == 0 ? "Incluya todos los handhelds, de cualquier marca o modelo, funcionen o no." : "Incluya todas las básculas, de cualquier marca o modelo, funcionen o no.";
    }
    /**
     * A negative total gets the generic label; otherwise the label depends on progress. For
     * example, stage 0 with total 1 and registered 0 gives "registrar 1 handheld".
     */
    public static String action(int stage, int total, int registered) {
        if (total < 0) return "Confirmar total y continuar";
        if (total == 0) return "Confirmar que no hay " + plural(stage);
        if (registered >= total) return "Confirmar total y revisar la etapa";
        if (registered > 0) return "Confirmar total y completar el registro";
        return "Confirmar total y registrar " + total + " " + (total == 1 ? singular(stage).toLowerCase(Locale.ROOT) : plural(stage));
    }
}
