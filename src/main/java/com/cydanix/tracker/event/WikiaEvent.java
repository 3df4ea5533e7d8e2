/*
 * Generic event whose category is always "event". The action and the optional label pass straight
 * through to AbsWikiaEvent.
 */
package com.cydanix.tracker.event;

public class WikiaEvent extends AbsWikiaEvent {

    public WikiaEvent(String userId, String beaconId, String action) {
        super(userId, beaconId, action);
    }

    public WikiaEvent(String userId, String beaconId, String action, String label) {
        super(userId, beaconId, action, label);
    }

    @Override
    public String getCategory() {
        return "event";
    }
}
