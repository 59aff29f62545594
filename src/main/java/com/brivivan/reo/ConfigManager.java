/*
 * Holds one process-wide map from string keys to values of any type. Being a ConcurrentHashMap, it
 * can be used from several threads, and it rejects null keys and values.
 */
package com.brivivan.reo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's one config map.
 */
public class ConfigManager {

    public static final ConfigManager INSTANCE = new ConfigManager();

    public final Map<String, Object> configMap = new ConcurrentHashMap<>();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public Map<String, Object> getConfigMap() {
        return configMap;
    }
}
