/* Stand-in for BidMachine's InitializationCallback. */
package io.bidmachine;

public interface InitializationCallback {
    void onInitialized();
}
