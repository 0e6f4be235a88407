/*
 * Declares one operation mapping a plugin file to the API signature strings it uses.
 */
package com.torneno.plugin.apiscanner;

import java.io.File;
import java.util.Set;

public interface PluginApiScanner {
    Set<String> discoverApisUsedInPlugin(File plugin);
}
