/*
 * Small replacement for the request layer the app imports (com.android.volley), written from the
 * app's callers. The response cache the queue reads before going to the network.
 */
package com.android.volley;

import java.util.Collections;
import java.util.Map;

public interface Cache {

    /** The entry for key, fresh or not; null when there is none. */
    Entry get(String key);

    void put(String key, Entry entry);

    /** Makes the entry stale (kept for revalidation by its ETag); fullExpire drops it. */
    void invalidate(String key, boolean fullExpire);

    void remove(String key);

    class Entry {
        public byte[] data;
        public String etag;
        /** Time, in ms since the epoch, until which the entry may be served without asking. */
        public long ttl;
        public Map<String, String> responseHeaders = Collections.emptyMap();

        boolean isFresh() {
            return ttl > System.currentTimeMillis();
        }
    }
}
