package com.zentaria.util.interfaces;

import java.net.URL;
import java.util.Enumeration;

/**
 * A plugin's message resources: the base names of its message bundle and its error bundle.
 * FlLocale finds contributors through java.util.ServiceLoader.
 */
public interface IResourceContributor {

    /**
     * The bundle names below may be null, and FlLocale then adds no bundle of that kind.
     */
    String getPluginName();

    /** Base name of the bundle with ordinary messages, descriptions and log lines. */
    String getResource();

    /** Base name of the bundle with error messages. */
    String getErrorResource();

    /** Resources of the plugin below path whose names match pattern, or null when not supported. */
    Enumeration<URL> findResources(String path, String pattern);
}
