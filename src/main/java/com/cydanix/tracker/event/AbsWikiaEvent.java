/*
 * Holds one tracked event and builds the JSON object the dispatcher batches. Subclasses supply
 * only the category. The constructor records the creation time and rejects a null action. toJson()
 * adds locale data and a fresh random UUID at serialization time, so calling it twice yields two
 * different event_uuid values.
 */
package com.cydanix.tracker.event;

import com.cydanix.tracker.logger.CrashlyticsLogger;
import com.cydanix.tracker.util.DeviceUtil;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsWikiaEvent {

    private final long time;
    private final String userId;
    private final String beaconId;
    private final String action;
    private final String label;

    public AbsWikiaEvent(String userId, String beaconId, String action) {
        this(userId, beaconId, action, null);
    }

    public AbsWikiaEvent(String userId, String beaconId, String action, String label) {
        if (action == null) {
            throw new IllegalArgumentException("Action cannot be null");
        }

        this.userId = userId;
        this.beaconId = beaconId;
        this.action = action;
        this.label = label;
        // Creation time, not send time, becomes the timestamp.
        this.time = System.currentTimeMillis();
    }

    public long getTime() {
        return time;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject eventJson = new JSONObject();

        eventJson.put("timestamp", time);
        eventJson.put("country", DeviceUtil.getCountry());
        eventJson.put("device_language", DeviceUtil.getDeviceLanguage());
        eventJson.put("user_id", getUserId(userId));
        // A missing beacon id is written as the number 0 rather than omitted.
        eventJson.put("beacon_id", beaconId != null ? beaconId : 0);
        eventJson.put("category", getCategory());
        eventJson.put("event_uuid", UUID.randomUUID().toString());

        JSONObject gaJson = new JSONObject();
        gaJson.put("action", action);
        gaJson.put("category", "CommunityApps");
        // JSONObject.NULL keeps the label key present as JSON null; putting a plain null would
        // remove the key.
        gaJson.put("label", label == null ? JSONObject.NULL : label);
        gaJson.put("value", JSONObject.NULL);

        eventJson.put("ga", gaJson);

        return eventJson;
    }

    public abstract String getCategory();

    /**
     * "42" gives 42 and null gives 0, while "abc" is logged and also gives 0.
     */
    private int getUserId(String userId) {
        try {
            return userId != null ? Integer.parseInt(userId) : 0;
        } catch (NumberFormatException nfe) {
            CrashlyticsLogger.log("AbsWikiaEvent",
                    new IllegalArgumentException("Wrong user ID - can't parse to Integer", nfe));
        }

        return 0;
    }
}
