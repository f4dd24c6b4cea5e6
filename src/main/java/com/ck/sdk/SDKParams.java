/*
 * Stores configuration as string pairs and returns them as typed values, parsing the text on every
 * read. The map constructor copies each entry through put, so the two maps change independently
 * afterwards.
 */
package com.ck.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 配置文件
 */
public class SDKParams{

    private Map<String, String> configs = new HashMap<String, String>();

    public SDKParams() {
    }

    public SDKParams(Map<String, String> config) {
        if (config != null) {
            for (String key : config.keySet()) {
                put(key, config.get(key));
            }
        }
    }

    public boolean contains(String key) {
        return configs.containsKey(key);
    }

    public Boolean getBoolean(String key) {
        String value = getString(key);
        // parseBoolean never throws: only "true" in any letter case gives true, so "yes" or "1"
        // read as false.
        return value == null ? null : Boolean.parseBoolean(value);
    }

    public Byte getByte(String key) {
        String value = getString(key);
        // The numeric getters throw NumberFormatException for text that is not a number or is out
        // of range, for example "200" for a byte.
        return value == null ? null : Byte.parseByte(value);
    }

    public Double getDouble(String key) {
        String value = getString(key);
        return value == null ? null : Double.parseDouble(value);
    }

    public Float getFloat(String key) {
        String value = getString(key);
        return value == null ? null : Float.parseFloat(value);
    }

    public int getInt(String key) {
        String value = getString(key);
        // A missing key gives Integer.MIN_VALUE rather than null, so a stored value equal to it
        // looks absent; check contains when that matters.
        return value == null ? Integer.MIN_VALUE : Integer.parseInt(value);
    }

    public Long getLong(String key) {
        String value = getString(key);
        return value == null ? null : Long.parseLong(value);
    }

    public Short getShort(String key) {
        String value = getString(key);
        return value == null ? null : Short.parseShort(value);
    }

    public String getString(String key) {
        // A key stored with a null value also returns null here, so only contains tells it apart
        // from a missing key.
        return configs.containsKey(key) ? configs.get(key) : null;
    }

    public void put(String key, String value) {
        configs.put(key, value);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String key : configs.keySet()) {
            sb.append(key).append("=").append(configs.get(key)).append("\n");
        }
        return sb.toString();
    }
}
