/* Stand-in for Fyber's InneractiveFullscreenVideoContentController: video playback of a full-screen unit. */
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController {
}
