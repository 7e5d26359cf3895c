/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyvalor.h3.print;

public final class PrintController$$ExternalSyntheticBackport0 {
}
