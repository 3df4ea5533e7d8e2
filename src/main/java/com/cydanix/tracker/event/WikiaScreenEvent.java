/*
 * Screen view event: both action and category are "view", and the screen name is sent as the
 * label.
 */
package com.cydanix.tracker.event;

public class WikiaScreenEvent extends AbsWikiaEvent {

    public WikiaScreenEvent(String userId, String beaconId, String screenName) {
        super(userId, beaconId, "view", screenName);
    }

    @Override
    public String getCategory() {
        return "view";
    }
}
