/*
 * Holds the compile-time Android resource ID for the network_security_config XML resource.
 */
package com.yw.acsh;

public final class R$xml {
    private R$xml() {
    }

    public static final int network_security_config = 2131623936;
}
