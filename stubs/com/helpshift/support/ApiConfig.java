package com.helpshift.support;

/**
 * Stand-in for Helpshift's ApiConfig and its Builder, an outside SDK not served by any registry.
 */
public class ApiConfig {
    private ApiConfig() {
    }

    public static class Builder {
        public Builder setRequireEmail(boolean requireEmail) {
            return this;
        }

        public Builder setCustomMetadata(Metadata customMetadata) {
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig();
        }
    }
}
