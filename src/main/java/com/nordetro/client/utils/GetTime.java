/*
 * One shared timestamp for the whole app, so taps on different buttons count against each other.
 */
package com.nordetro.client.utils;

public class GetTime {
    private static final GetTime instance = new GetTime();
    private long lastTime;

    public static GetTime getInstance() {
        return instance;
    }

    /** True when the previous call came less than interval ms ago; every call is remembered. */
    public boolean isFastDoubleClick(long interval) {
        long now = System.currentTimeMillis();
        // The first call is never fast; with an interval of 500, two calls 300 ms apart make the
        // second true.
        boolean fast = lastTime > 0 && now - lastTime < interval;
        lastTime = now;
        return fast;
    }
}
