/* Stand-in for Amazon Publisher Services' DTBAdSize: a slot (UUID) and its size; DTBVideo for video slots. */
package com.amazon.device.ads;

public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    public String getSlotUUID() { return slotUUID; }

    boolean isVideo() { return false; }

    @Override
    public String toString() {
        return (isVideo() ? "video " : "") + width + "x" + height + " slot " + slotUUID;
    }

    public static final class DTBVideo extends DTBAdSize {
        public DTBVideo(int playerWidth, int playerHeight, String slotUUID) {
            super(playerWidth, playerHeight, slotUUID);
        }

        @Override
        boolean isVideo() { return true; }
    }
}
