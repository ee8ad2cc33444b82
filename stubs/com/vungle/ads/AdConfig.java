/* Stand-in for Vungle's AdConfig: per-ad options (callers use the defaults). */
package com.vungle.ads;

public class AdConfig {
}
