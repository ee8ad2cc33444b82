/*
 * Mixes a double into a running hash by adding, then multiplying.
 */
package ads.cache;

public abstract class HashUtil {
   public static int combineHash(double value, int hash, int multiplier) {
      return (hash + Double.hashCode(value)) * multiplier;
   }
}
