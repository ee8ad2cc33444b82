/* Stand-in for Prebid Mobile's InitializationStatus. */
package org.prebid.mobile.api.data;

public enum InitializationStatus { SUCCEEDED, SERVER_STATUS_WARNING, FAILED }
