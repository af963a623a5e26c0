/*
 * Gson-serialised holder: the field names become JSON keys, so renaming a field changes the data
 * written. Only the advertising id can change after construction.
 */
package games.h365.sdk.dataanalyst;

/**
 * The app and device facts that Gson writes into each event record's metaData.
 */
public class DataAnalystConfigData {
    private String advertisingId;
    private String appId;
    private String appVersionName;

    public DataAnalystConfigData(String advertisingId, String appId, String appVersionName) {
        this.advertisingId = advertisingId;
        this.appId = appId;
        this.appVersionName = appVersionName;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }
}
