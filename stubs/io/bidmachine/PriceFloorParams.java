/* Stand-in for BidMachine's PriceFloorParams: the price floors of a request. */
package io.bidmachine;

import java.util.ArrayList;
import java.util.List;

public class PriceFloorParams {
    private final List<Double> floors = new ArrayList<>();

    public PriceFloorParams addPriceFloor(double price) {
        floors.add(price);
        return this;
    }

    /** The highest floor, or 0 when none is set. */
    double highest() {
        double max = 0;
        for (double floor : floors) max = Math.max(max, floor);
        return max;
    }
}
