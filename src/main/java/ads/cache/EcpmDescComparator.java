package ads.cache;

import java.util.Comparator;

import comparison.ValueComparer;

/**
 * Arguments are swapped to sort by eCPM, highest first. Non-CachedAd arguments throw
 * ClassCastException.
 */
public final class EcpmDescComparator implements Comparator {
   @Override
   public final int compare(Object obj1, Object obj2) {
      return ValueComparer.compareValues(((CachedAd)obj2).adData.getECpm(), ((CachedAd)obj1).adData.getECpm());
   }
}
