package com.cydanix.lyricwiki.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydanix.lyricwiki.tracker.TrackerUtil;

import java.util.HashMap;

/**
 * Parses the install "referrer" extra, for example "a=1&b=2", into a key-value map. A part without
 * "=" or with a broken "%" escape is skipped. For "k=v=w" only k maps to v. A repeated key keeps
 * its last value.
 */
public class InstallReferralReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String rawReferrers = intent.getStringExtra("referrer");
        if (Utils.validStrings(rawReferrers)) {
            HashMap<String, String> keyValues = new HashMap<>();
            String[] referrers = rawReferrers.split("&");

            for (String referrer : referrers) {
                if (Utils.validStrings(referrer)) {
                    String[] keyValue = referrer.split("=");

                    if (keyValue != null && keyValue.length >= 2) {
                        // Decoding happens after splitting, so encoded "&" and "=" inside values
                        // survive. A part that is not valid URL encoding is skipped.
                        try {
                            String key = Utils.urlDecode(keyValue[0]);
                            String value = Utils.urlDecode(keyValue[1]);

                            if (Utils.validStrings(key, value)) {
                                keyValues.put(key, value);
                            }
                        } catch (IllegalArgumentException e) {
                            // Skipped.
                        }
                    }
                }
            }

            TrackerUtil.installReferrer(keyValues);
        }
    }
}
