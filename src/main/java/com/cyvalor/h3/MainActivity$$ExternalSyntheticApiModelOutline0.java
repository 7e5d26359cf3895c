/*
 * Declares an empty final class in this package, with no members or behavior.
 */
package com.cyvalor.h3;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
