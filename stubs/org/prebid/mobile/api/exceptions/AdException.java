/* Stand-in for Prebid Mobile's AdException: an error type ("Server error", "Invalid request", ...) and a message. */
package org.prebid.mobile.api.exceptions;

public class AdException extends Exception {
    public AdException(String type, String message) {
        super(type + ": " + message);
    }
}
