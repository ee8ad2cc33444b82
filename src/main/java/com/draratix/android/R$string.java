/*
 * Android string resource IDs as non-final static ints named after their own values, so code reads
 * them at runtime instead of inlining them.
 */
package com.draratix.android;

public final class R$string {
    public static int string_7f130175 = 0x7f130175;
    public static int string_7f130176 = 0x7f130176;
    public static int string_7f130179 = 0x7f130179;
    public static int string_7f13017d = 0x7f13017d;
    public static int string_7f130183 = 0x7f130183;
    public static int string_7f130184 = 0x7f130184;
    public static int string_7f130186 = 0x7f130186;
}
