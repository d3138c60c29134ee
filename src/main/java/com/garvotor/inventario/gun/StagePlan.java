/*
 * Count rules for the stages: maps type names to stage indices and rejects invalid counts with
 * IllegalArgumentException carrying Spanish messages.
 */
package com.garvotor.inventario.gun;

public final class StagePlan {
    public static final String[] TYPES = {"Handheld","Báscula","Escáner"};

    public static int stageFor(String type) {
        // An exact, case-sensitive match against TYPES, whose order matches the stage indices used
        // by StageCopy.
        for (int stage = 0; stage < 3; stage++) if (TYPES[stage].equals(type)) return stage;
        throw new IllegalArgumentException("Tipo no válido");
    }

    public static void validateCount(int requested, int registered, int registeredOther) {
        // Besides the 0..250 range, registeredOther plus requested must stay at or below 250; for
        // example, 200 plus 60 is rejected.
        if (requested < 0 || requested > 250 || registeredOther + requested > 250)
            throw new IllegalArgumentException("La cantidad debe ser de 0 a 250 y el total no debe superar 250.");
        // The count cannot drop below the devices already registered.
        if (requested < registered)
            throw new IllegalArgumentException("Ya se registraron " + registered + " equipos. Retire los que no correspondan antes de reducir la cantidad.");
    }

    public static void requireComplete(int requested, int registered, boolean countConfirmed) {
        if (!countConfirmed) throw new IllegalArgumentException("Confirme la cantidad y la declaración para Auditoría.");
        // Requires an exact match, so both a shortfall and a surplus of registered devices are
        // rejected.
        if (requested != registered) throw new IllegalArgumentException("Total declarado: " + requested + "; equipos registrados: " + registered + ". Complete los equipos o corrija la cantidad.");
    }

    public static int typeIndex(int stage) { return stage; }
}
