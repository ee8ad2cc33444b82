/* Stand-in for the IAB Open Measurement SDK's AdEvents: the loaded and impression events of a session. */
package com.iab.omid.library.crackletech.adsession;

import com.iab.omid.library.crackletech.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession session;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        if (session == null) throw new IllegalArgumentException("AdSession is null");
        if (session.finished) throw new IllegalStateException("AdSession is finished");
        return new AdEvents(session);
    }

    public void impressionOccurred() {
        if (session.configuration.impressionOwner != Owner.NATIVE) {
            throw new IllegalStateException("Impression event is not owned by this AdEvents instance");
        }
        session.checkLive();
        // Only a flag is set; the real SDK passes the impression on to the session's verification
        // scripts.
        session.impressionOccurred = true;
    }

    public void loaded() {
        if (session.configuration.mediaEventsOwner == Owner.NATIVE) {
            throw new IllegalArgumentException("Media ad sessions must call loaded with VastProperties");
        }
        markLoaded();
    }

    public void loaded(VastProperties vastProperties) {
        if (vastProperties == null) throw new IllegalArgumentException("VastProperties is null");
        markLoaded();
    }

    private void markLoaded() {
        session.checkLive();
        if (session.loaded) throw new IllegalStateException("Loaded event can only be sent once");
        session.loaded = true;
    }
}
