// A plain stand-in for the Parse push SDK's SaveCallback, because the served client needs Parse's
// push service, which cannot be had here.
package com.parse;

public abstract class SaveCallback {

    public abstract void done(ParseException e);
}
