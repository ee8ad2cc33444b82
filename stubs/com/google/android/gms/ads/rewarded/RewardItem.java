/* Stand-in for Google Mobile Ads' RewardItem: the amount and type of a reward. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    /** The reward the stand-in grants: one unit of an unnamed type. */
    RewardItem DEFAULT_REWARD = new RewardItem() {
        @Override public int getAmount() { return 1; }
        @Override public String getType() { return ""; }
    };

    int getAmount();

    String getType();
}
