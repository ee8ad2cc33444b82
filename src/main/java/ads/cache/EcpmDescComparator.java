/*
 * Sorts cached ads by eCPM in descending order.
 */
package ads.cache;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class EcpmDescComparator implements Comparator {
   @Override
   public final int compare(Object obj1, Object obj2) {
      // The arguments are swapped to reverse natural order: eCPM 5 against 3 gives a negative
      // result, so 5 sorts first.
      return ComparisonsKt.compareValues(((CachedAd)obj2).crackleAd.getECpm(), ((CachedAd)obj1).crackleAd.getECpm());
   }
}
