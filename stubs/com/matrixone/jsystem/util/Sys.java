package com.matrixone.jsystem.util;

/**
 * Stand-in for the PLM server's system utilities (not available): reads environment variables.
 */
public class Sys {

    /**
     * @return the environment variable name, or null where it is unset
     */
    public static String getEnv(String name) {
        return System.getenv(name);
    }

    /**
     * @return the environment variable name, or "" where it is unset
     */
    public static String getEnvEx(String name) {
        final String value = getEnv(name);
        return null == value ? "" : value;
    }
}
