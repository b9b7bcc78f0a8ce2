/*
 * Constants that HastyHttpClient appends to the configured API base URL; the private constructor
 * prevents instances.
 */
package com.dallaria.hasty.config;

/** Canonical v2 plugin endpoint paths. */
public final class HastyApi {
    public static final String MENU_PATH = "/v2/plugin/menu";
    public static final String RESOURCEPACK_PATH = "/v2/plugin/resource-pack";
    public static final String CHECKOUT_PATH = "/v2/plugin/checkout";
    public static final String FULFILLMENTS_PATH = "/v2/plugin/fulfillments";

    private HastyApi() {}
}
