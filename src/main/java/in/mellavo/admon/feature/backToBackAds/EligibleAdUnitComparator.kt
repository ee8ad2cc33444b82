/*
 * Orders pairs by their Double second value, largest first, for descending sorts.
 */
package `in`.mellavo.admon.feature.backToBackAds

import java.util.Comparator

class EligibleAdUnitComparator<T> : Comparator<Pair<T, Double>> {
    override fun compare(o1: Pair<T, Double>, o2: Pair<T, Double>): Int {
        return compareValues(o2.second, o1.second)
    }
}
