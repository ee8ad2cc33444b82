/*
 * Holds eleven public static int arrays, a to k, filled once by the static initializer on first
 * class load. Because the fields are not final, later code may swap or edit them.
 */
package coil.compose.singleton;

public final class R$styleable {

    public static int[] a;
    public static int[] b;
    public static int[] c;
    public static int[] d;
    public static int[] e;
    public static int[] f;
    public static int[] g;
    public static int[] h;
    public static int[] i;
    public static int[] j;
    public static int[] k;

    static {
        // a and j are built from separate literals with equal contents, so they are distinct
        // arrays, and an edit to one does not show in the other.
        a = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        b = new int[]{16842960, 16843161};
        c = new int[]{16843161, 16843849, 16843850, 16843851};
        d = new int[]{2130969762, 2130969853};
        e = new int[]{16843173, 16843551, 16844359, 2130968641, 2130969380};
        f = new int[]{2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251};
        g = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969243, 2130969252, 2130969253, 2130969254, 2130970202};
        h = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        i = new int[]{16843173, 16844052};
        j = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        // k holds a single value.
        k = new int[]{16843161};
    }
}
