/*
 * Holds three device ids set once. Gson reads the private fields, so renaming a field renames its
 * JSON key.
 */
package games.h365.sdk.dataanalyst.Singular;

/**
 * The device ids that Gson writes into the event metadata's advertisingId.
 */
public class SingularCustomConfig {
    private String ssaid;
    private String gaid;
    private String appSetId;

    public SingularCustomConfig(String ssaid, String gaid, String appSetId) {
        this.ssaid = ssaid;
        this.gaid = gaid;
        this.appSetId = appSetId;
    }
}
