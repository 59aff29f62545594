/*
 * Names the key under which a pay result is kept in the config map.
 */
package com.brivivan.reo;

public class ConfigKeys {

    /**
     * Where the pay flow leaves its result in ConfigManager's config map.
     */
    public static final String PAY_RESULT_KEY = "pay_result";
}
