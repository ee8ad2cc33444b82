/*
 * One Android drawable resource ID, its field named after its own hex value.
 */
package com.draratix.android;

public final class R$drawable {
    public static int drawable_7f080253 = 0x7f080253;
}
