// Stand-in for Firebase app (com.google.firebase.FirebaseOptions): the ids an app is set up with.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;
    private final String apiKey;
    private final String projectId;

    private FirebaseOptions(String applicationId, String apiKey, String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.projectId = projectId;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String projectId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        /** An options set without an application id or API key is refused, as the SDK does. */
        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) throw new IllegalArgumentException("ApplicationId must be set.");
            if (apiKey == null || apiKey.isEmpty()) throw new IllegalArgumentException("ApiKey must be set.");
            return new FirebaseOptions(applicationId, apiKey, projectId);
        }
    }
}
