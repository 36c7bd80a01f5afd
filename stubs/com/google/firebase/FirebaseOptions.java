package com.google.firebase;

/** Stand-in of the app's Firebase settings. */
public class FirebaseOptions {

    final String apiKey;
    final String applicationId;
    final String databaseUrl;
    final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey;
        applicationId = builder.applicationId;
        databaseUrl = builder.databaseUrl;
        gcmSenderId = builder.gcmSenderId;
    }

    public static class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String gcmSenderId;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * Any field may be left null here and build still succeeds, unlike Firebase, whose build
         * rejects a missing application id.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
