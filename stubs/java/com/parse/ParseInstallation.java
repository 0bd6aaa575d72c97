// A plain stand-in for the Parse push SDK's ParseInstallation, because the served client needs
// Parse's push service and takes its device token from Google's push service, neither of which can
// be had here. There is one installation per app; saving gives it a generated device token.
package com.parse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ParseInstallation {

    private static ParseInstallation current;

    private final Map<String, Object> values = new HashMap<String, Object>();

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = new ParseInstallation();
        }
        return current;
    }

    public void saveInBackground(SaveCallback callback) {
        if (values.get("deviceToken") == null) {
            values.put("deviceToken", UUID.randomUUID().toString().replace("-", ""));
        }
        callback.done(null);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
