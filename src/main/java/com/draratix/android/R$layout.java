/*
 * Android layout resource IDs as non-final static ints named after their own values.
 */
package com.draratix.android;

public final class R$layout {
    public static int layout_7f0d0117 = 0x7f0d0117;
    /**
     * 0x7f0d0118 and 0x7f0d0119 are absent, as are 0x7f0d011d and 0x7f0d011e below.
     */
    public static int layout_7f0d011a = 0x7f0d011a;
    public static int layout_7f0d011b = 0x7f0d011b;
    public static int layout_7f0d011c = 0x7f0d011c;
    public static int layout_7f0d011f = 0x7f0d011f;
    public static int layout_7f0d0120 = 0x7f0d0120;
    public static int layout_7f0d0121 = 0x7f0d0121;
    public static int layout_7f0d0122 = 0x7f0d0122;
}
