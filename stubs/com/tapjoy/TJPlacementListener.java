/* Stand-in for Tapjoy's TJPlacementListener: the placement events the game handles. */
package com.tapjoy;

public interface TJPlacementListener {
    void onRequestFailure(TJPlacement placement, TJError error);

    void onContentReady(TJPlacement placement);

    void onContentDismiss(TJPlacement placement);
}
