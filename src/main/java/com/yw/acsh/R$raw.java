/*
 * Holds the compile-time Android resource ID for the raw resource alarm.
 */
package com.yw.acsh;

public final class R$raw {
    private R$raw() {
    }

    public static final int alarm = 2131361792;
}
