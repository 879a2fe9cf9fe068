package com.valtenor.sdk;

/**
 * An app of the SDK's cloud: what BCAccountManager.getVerifiedApp returns, and what BCAppApi's
 * requests are made on.
 */
public abstract class BCApp extends BCAppApi {
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The hash of the token the app was verified with.
     */
    public abstract String getVerificationCode();

    public abstract void copyApiPropertiesFromApp(BCAppInternal app);
}
