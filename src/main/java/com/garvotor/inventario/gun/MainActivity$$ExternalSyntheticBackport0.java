/*
 * Declares an empty final class with no fields or methods.
 */
package com.garvotor.inventario.gun;

public final class MainActivity$$ExternalSyntheticBackport0 {
}
