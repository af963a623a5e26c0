/*
 * Constructor-only holder with no getters. Gson reads the private fields directly, so their names
 * are the JSON keys written for each event.
 */
package games.h365.sdk.dataanalyst;

/**
 * Who and where an event happened; Gson writes it into the event's data.
 */
public class GameTrackingData {
    private String platform;
    private String serviceId;
    private String channel;
    private String userSn;

    public GameTrackingData(String platform, String serviceId, String channel, String userSn) {
        this.platform = platform;
        this.serviceId = serviceId;
        this.channel = channel;
        this.userSn = userSn;
    }
}
