package games.h365.sdk;

/**
 * The config to init the service.
 */
public class H365Config {
    /**
     * These fields are set only by the package-private constructor and have no setters, so a
     * config never changes after creation.
     */
    private String merchantId;
    private String serviceId;
    private String channel;


    /**
     * CTOR.
     * @param merchantId merchant id
     * @param serviceId service id
     * @param channel channel name
     */
    H365Config(String merchantId, String serviceId, String channel) {
        // Values are stored as given, with no null or empty check.
        this.merchantId = merchantId;
        this.serviceId = serviceId;
        this.channel = channel;
    }

    /**
     * Returns configed merchant id.
     * @return configed merchant id
     */
    public String getMerchantId() {
        return merchantId;
    }

    /**
     * Returns configed service id.
     * @return configed service id.
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * Returns configed channel.
     * @return configed channel
     */
    public String getChannel() {
        return channel;
    }
}
