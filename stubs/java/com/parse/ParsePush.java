// A plain stand-in for the Parse push SDK's ParsePush, because the served client needs Parse's
// push service, which cannot be had here. Subscribing always succeeds.
package com.parse;

public class ParsePush {

    public static void subscribeInBackground(String channel, SaveCallback callback) {
        callback.done(null);
    }
}
