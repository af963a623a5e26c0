package com.singular.sdk;

/**
 * Stand-in for Singular's configuration (the Singular analytics service is not served here):
 * the keys and the switches the project sets.
 */
public class SingularConfig {
    public final String apiKey;
    public final String secret;
    boolean collectOAID = false;
    boolean loggingEnabled = false;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withOAIDCollection() {
        collectOAID = true;
        return this;
    }

    public SingularConfig withLoggingEnabled() {
        loggingEnabled = true;
        return this;
    }
}
