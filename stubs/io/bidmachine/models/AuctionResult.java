/* Stand-in for BidMachine's AuctionResult: the winning price and creative of a load. */
package io.bidmachine.models;

public class AuctionResult {
    private final double price;
    private final String creativeId;

    public AuctionResult(double price, String creativeId) {
        this.price = price;
        this.creativeId = creativeId;
    }

    public double getPrice() { return price; }
    public String getCreativeId() { return creativeId; }
}
