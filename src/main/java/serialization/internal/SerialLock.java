/*
 * Holds one package-private static object that code in this package can synchronize on.
 */
package serialization.internal;

public abstract class SerialLock {
   static final Object LOCK = new Object();
}
