// A plain stand-in for the Facebook SDK 3 Response, because the served SDK talks only to
// Facebook's own servers (see Session). Callers only name the type.
package com.facebook;

public class Response {
}
