/*
 * A LinkedHashMap, so properties keep their insertion order, and putValue returns the map so that
 * calls can chain.
 */
package com.velvirio.uninstall.segmentIO;

import java.util.LinkedHashMap;

/**
 * An event's properties, sent with it as a JSON object.
 */
public class Properties extends LinkedHashMap<String, Object> {

    public Properties putValue(String key, Object value) {
        put(key, value);
        return this;
    }
}
