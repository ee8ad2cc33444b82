package app.browser

/** Ties an in-app browser to the overlay adapter that opened it and to that adapter's banner. */
class AdapterListener(val overlayAdapter: OverlayAdapter)
