/*
 * Declares an empty public final class with no fields or methods.
 */
package com.midevex.pos;

public final class ShoppingMath$$ExternalSyntheticBackportWithForwarding0 {
}
