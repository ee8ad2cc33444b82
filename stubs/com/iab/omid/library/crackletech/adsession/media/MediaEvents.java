/*
 * Stand-in for the IAB Open Measurement SDK's MediaEvents: a video's playback events of a session; the
 * stand-in checks their arguments (a positive duration, a volume within 0..1) and counts them.
 */
package com.iab.omid.library.crackletech.adsession.media;

import com.iab.omid.library.crackletech.adsession.AdSession;

public final class MediaEvents {
    private final AdSession session;
    private int events;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents createMediaEvents(AdSession session) {
        // Only a null session is rejected in this stub. The OM SDK also refuses a session whose
        // media events owner is not native, or one already started or finished.
        if (session == null) throw new IllegalArgumentException("AdSession is null");
        return new MediaEvents(session);
    }

    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0) throw new IllegalArgumentException("Invalid Media duration");
        checkVolume(mediaPlayerVolume);
        record();
    }

    public void firstQuartile() { record(); }
    public void midpoint() { record(); }
    public void thirdQuartile() { record(); }
    public void complete() { record(); }
    public void pause() { record(); }
    public void resume() { record(); }
    public void skipped() { record(); }

    public void volumeChange(float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        record();
    }

    public void adUserInteraction(InteractionType interactionType) {
        if (interactionType == null) throw new IllegalArgumentException("InteractionType is null");
        record();
    }

    private static void checkVolume(float volume) {
        if (volume < 0 || volume > 1) throw new IllegalArgumentException("Invalid Media volume");
    }

    /**
     * Events are only counted in this stub, while the OM SDK passes each one on to the session's
     * measurement script.
     */
    private void record() {
        events++;
    }
}
