/*
 * Sorts mediation records by their P value, highest first.
 */
package ads.cache;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import tech.jalvalor.core_sdk.core.MediationRecord;

public final class PriorityComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      // Second is compared against first, which reverses natural order so larger values come
      // earlier.
      return ComparisonsKt.compareValues(((MediationRecord)second).getP(), ((MediationRecord)first).getP());
   }
}
