/* Stand-in for PubMatic's POBExternalUserId: a user id from one source. */
package com.pubmatic.sdk.common.models;

public class POBExternalUserId {
    private final String source;
    private final String externalUserId;

    public POBExternalUserId(String source, String externalUserId) {
        this.source = source;
        this.externalUserId = externalUserId;
    }

    public String getSource() { return source; }
}
