/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.repository.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A service that the host loads. getService reads the host's registry of service instances.
 * A configuration property is the JVM system property of that name, else the value in the
 * "config.properties" file beside the service class, else null.
 */
public abstract class AbstractService {

    private static final Map<Class<?>, Object> REGISTRY = new ConcurrentHashMap<Class<?>, Object>();

    private Properties defaults;

    /** Host side: makes service available to every getService(type). Null removes it. */
    public static void register(Class<?> type, Object service) {
        if (service == null) {
            REGISTRY.remove(type);
        } else {
            REGISTRY.put(type, service);
        }
    }

    protected void activate() {
    }

    protected void deactivate() {
    }

    public <T> T getService(Class<T> type) {
        return type.cast(REGISTRY.get(type));
    }

    public Log getLog() {
        return LogFactory.getLog(getClass());
    }

    public String getStringConfigProperty(String key) {
        String value = System.getProperty(key);
        return value != null ? value : defaults().getProperty(key);
    }

    public Boolean getBooleanConfigProperty(String key) {
        String value = getStringConfigProperty(key);
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    public Integer getIntegerConfigProperty(String key) {
        String value = getStringConfigProperty(key);
        return value == null ? null : Integer.valueOf(value.trim());
    }

    public Long getLongConfigProperty(String key) {
        String value = getStringConfigProperty(key);
        return value == null ? null : Long.valueOf(value.trim());
    }

    private synchronized Properties defaults() {
        if (defaults == null) {
            defaults = new Properties();
            try (InputStream in = getClass().getResourceAsStream("config.properties")) {
                if (in != null) {
                    defaults.load(in);
                }
            } catch (IOException e) {
                getLog().error("cannot read config.properties", e);
            }
        }
        return defaults;
    }
}
