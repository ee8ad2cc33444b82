/*
 * Android color resource IDs, each field named after its own hex value.
 */
package com.draratix.android;

public final class R$color {
    public static int color_7f0600c2 = 0x7f0600c2;
    public static int color_7f0600c3 = 0x7f0600c3;
}
