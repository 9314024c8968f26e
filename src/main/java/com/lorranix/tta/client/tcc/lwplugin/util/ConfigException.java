package com.lorranix.tta.client.tcc.lwplugin.util;

/**
 * Thrown when the helper's configuration lacks something it needs, such as
 * a TCC directory it can use.
 */
public class ConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }
}
