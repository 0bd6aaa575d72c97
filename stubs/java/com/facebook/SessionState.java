// A plain stand-in for the Facebook SDK 3 SessionState, because the served SDK signs in only
// through Facebook's own screens and servers (see Session).
package com.facebook;

public enum SessionState {
    CREATED, OPENED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
