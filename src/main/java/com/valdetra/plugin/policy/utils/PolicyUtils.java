/*
 * Maps policy names to their implementing classes; both entries, "api_key" and "rate_limit", point
 * to APIKeyPolicy.
 */
package com.valdetra.plugin.policy.utils;

import com.valdetra.plugin.policy.impl.APIKeyPolicy;

import java.util.HashMap;
import java.util.Map;

public class PolicyUtils {

    public static final Map<String, Class<?>> policyNames = new HashMap<String, Class<?>>() {{
        put("api_key", APIKeyPolicy.class);
        put("rate_limit", APIKeyPolicy.class);
    }};
}
