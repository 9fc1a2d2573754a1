// Stand-in for Amplify's session options.
package com.amplifyframework.auth.options;

public class AuthFetchSessionOptions {
    public final boolean forceRefresh;

    private AuthFetchSessionOptions(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean forceRefresh;

        public Builder forceRefresh(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
            return this;
        }

        public AuthFetchSessionOptions build() {
            return new AuthFetchSessionOptions(forceRefresh);
        }
    }
}
