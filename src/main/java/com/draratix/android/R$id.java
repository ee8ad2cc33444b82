/*
 * Android view ID constants, each field's name repeating its own hex value. The fields are static
 * but not final, so Java treats them as ordinary variables read at runtime rather than
 * compile-time constants, and they cannot serve as switch case labels.
 */
package com.draratix.android;

public final class R$id {
    public static int id_7f0a0223 = 0x7f0a0223;
    public static int id_7f0a0224 = 0x7f0a0224;
    public static int id_7f0a0225 = 0x7f0a0225;
    public static int id_7f0a0226 = 0x7f0a0226;
    public static int id_7f0a0227 = 0x7f0a0227;
    public static int id_7f0a0228 = 0x7f0a0228;
    public static int id_7f0a0229 = 0x7f0a0229;
    public static int id_7f0a022a = 0x7f0a022a;
    public static int id_7f0a022b = 0x7f0a022b;
    public static int id_7f0a022c = 0x7f0a022c;
    public static int id_7f0a022d = 0x7f0a022d;
    public static int id_7f0a022e = 0x7f0a022e;
    /**
     * The listing breaks numeric order here: values drop from 0x7f0a022e back to 0x7f0a01e7, so a
     * field's position says nothing about its value.
     */
    public static int id_7f0a01e7 = 0x7f0a01e7;
    public static int id_7f0a01f3 = 0x7f0a01f3;
    public static int id_7f0a0209 = 0x7f0a0209;
    public static int id_7f0a020a = 0x7f0a020a;
    public static int id_7f0a020b = 0x7f0a020b;
    public static int id_7f0a020c = 0x7f0a020c;
    public static int id_7f0a020d = 0x7f0a020d;
    public static int id_7f0a020e = 0x7f0a020e;
    public static int id_7f0a020f = 0x7f0a020f;
    public static int id_7f0a0210 = 0x7f0a0210;
    public static int id_7f0a0211 = 0x7f0a0211;
    public static int id_7f0a0212 = 0x7f0a0212;
    public static int id_7f0a0213 = 0x7f0a0213;
    public static int id_7f0a0214 = 0x7f0a0214;
    /**
     * 0x7f0a0215 is absent, as are 0x7f0a021e and 0x7f0a0231 further down, so the IDs are not
     * contiguous and none can be inferred from its neighbours.
     */
    public static int id_7f0a0216 = 0x7f0a0216;
    public static int id_7f0a0217 = 0x7f0a0217;
    public static int id_7f0a0218 = 0x7f0a0218;
    public static int id_7f0a0219 = 0x7f0a0219;
    public static int id_7f0a021a = 0x7f0a021a;
    public static int id_7f0a021b = 0x7f0a021b;
    public static int id_7f0a021c = 0x7f0a021c;
    public static int id_7f0a021d = 0x7f0a021d;
    public static int id_7f0a021f = 0x7f0a021f;
    public static int id_7f0a0220 = 0x7f0a0220;
    public static int id_7f0a0221 = 0x7f0a0221;
    public static int id_7f0a0222 = 0x7f0a0222;
    public static int id_7f0a022f = 0x7f0a022f;
    public static int id_7f0a0230 = 0x7f0a0230;
    public static int id_7f0a0232 = 0x7f0a0232;
    public static int id_7f0a0236 = 0x7f0a0236;
    public static int id_7f0a0237 = 0x7f0a0237;
    /**
     * The last four IDs lie well above the 0x7f0a02xx block that holds all the others.
     */
    public static int id_7f0a04ab = 0x7f0a04ab;
    public static int id_7f0a04d0 = 0x7f0a04d0;
    public static int id_7f0a0621 = 0x7f0a0621;
    public static int id_7f0a0622 = 0x7f0a0622;
}
