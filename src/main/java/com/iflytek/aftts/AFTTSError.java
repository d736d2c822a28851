/*
 * Integer result codes: zero means success, nonzero marks a missing service or a failed remote
 * call.
 */
package com.iflytek.aftts;

public class AFTTSError {

    public static final int OK = 0;

    public static final int SERVICE_DISCONNECT = 1;

    public static final int AIDL_EXCEPTION = 2;
}
