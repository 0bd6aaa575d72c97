// A plain stand-in for the Parse push SDK's ParseException, because the served client needs
// Parse's push service, which cannot be had here. The stand-in never fails, so none is made.
package com.parse;

public class ParseException extends Exception {
}
