package com.helpshift.support;

/**
 * Stand-in for Helpshift's ApiConfig and its Builder, an outside SDK not served by any registry.
 */
public class ApiConfig {
    private final boolean requireEmail;
    private final Metadata customMetadata;

    private ApiConfig(Builder builder) {
        requireEmail = builder.requireEmail;
        customMetadata = builder.customMetadata;
    }

    public boolean isRequireEmail() {
        return requireEmail;
    }

    public Metadata getCustomMetadata() {
        return customMetadata;
    }

    public static class Builder {
        private boolean requireEmail = false;
        private Metadata customMetadata = null;

        public Builder setRequireEmail(boolean requireEmail) {
            this.requireEmail = requireEmail;
            return this;
        }

        public Builder setCustomMetadata(Metadata customMetadata) {
            this.customMetadata = customMetadata;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
