/*
 * Carries the five settings a game supplies when it creates the SDK. Nothing in this class writes
 * them after construction, so each getter returns its constructor argument unchanged.
 */
package games.h365.sdk;

/**
 * The parameters a game passes to build the SDK.
 */
public class H365SDKParameterData {
    private String merchantId;
    private String serviceId;
    private String environment;
    private String languageCode;
    private boolean hideLogo;

    /**
     * @param environment "production" or "sandbox"
     * @param languageCode such as "zh-CN"; empty to follow the device's language
     * @param hideLogo true hides the float ball, its menu and the ads
     */
    public H365SDKParameterData(String merchantId, String serviceId, String environment, String languageCode, boolean hideLogo) {
        // Nothing is checked here: an environment other than the two documented values, or a null
        // id, is stored exactly as given and reaches later code in that form.
        this.merchantId = merchantId;
        this.serviceId = serviceId;
        this.environment = environment;
        this.languageCode = languageCode;
        this.hideLogo = hideLogo;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public boolean getHideLogo() {
        return hideLogo;
    }
}
