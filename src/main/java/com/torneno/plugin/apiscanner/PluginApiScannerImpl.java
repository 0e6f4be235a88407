package com.torneno.plugin.apiscanner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javassist.CannotCompileException;

public class PluginApiScannerImpl implements PluginApiScanner {

    /**
     * String.matches must cover the whole name, so any entry under META-INF/lib/ counts as an
     * embedded jar.
     */
    private static final String PLUGIN_DIR_PATTERN_STRING = "META-INF/lib/.+";

    /**
     * An api is reported only when its signature starts with one of these prefixes.
     */
    private static final Set<String> APPIAN_API_PACKAGES = new HashSet<>(Arrays.asList(
            "com.torneno.",
            "com.appian."));
    /**
     * These prefixes are never reported, even though they also start with com.torneno.
     */
    private static final Set<String> KNOWN_NON_APPIAN_API_PACKAGES = new HashSet<>(Arrays.asList(
            "com.torneno.plugins.",
            "com.torneno.ps."));


    @Override
    public Set<String> discoverApisUsedInPlugin(File plugin) {
        // The plugin is read twice, so every call to the supplier must open a new stream from the
        // start. IO failures are rethrown unchecked.
        return discoverApisUsedInPlugin(() -> {
            try {
                return Files.newInputStream(plugin.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Scans the zip package for plugin api usage. It searches inside embedded jar files and returns the api used.
     * This does not validate the plugin against site properties or verify that the api is public or been deprecated.
     *
     * @param pluginInputStreamSupplier - receives the inputstream of the plugin zip.
     * @return the set of apis used.
     */
    public Set<String> discoverApisUsedInPlugin(Supplier<InputStream> pluginInputStreamSupplier) {
        Set<String> pluginApis = new TreeSet<>();
        //Only add the apis, no need to store the class file
        BiConsumer<String, String> apiCollector = (apiName, className) -> pluginApis.add(apiName);
        discoverApis(pluginInputStreamSupplier, apiCollector);
        return pluginApis;
    }

    public Map<String, List<String>> discoverApisUsedInPluginClasses(File plugin) {
        return discoverApisUsedInPluginClasses(() -> {
            try {
                return Files.newInputStream(plugin.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }


    /**
     * Scans the zip package for plugin api usage. It searches inside embedded jar files and returns the api used.
     * This does not validate the plugin against site properties or verify that the api is public or been deprecated.
     *
     * @param pluginInputStreamSupplier - receives the inputstream of the plugin zip.
     * @return the Map of apis that represent the key and the classes that uses that api
     */
    public Map<String, List<String>> discoverApisUsedInPluginClasses(Supplier<InputStream> pluginInputStreamSupplier) {
        //Store each api together with the classes that use it
        Map<String, List<String>> pluginApis = new HashMap<>();
        // Classes are listed in the order they are met. The first class for an api creates a
        // mutable list.
        BiConsumer<String, String> apiCollector = (apiName, className) -> {
            if (!pluginApis.containsKey(apiName)) {
                pluginApis.put(apiName, new ArrayList<>(Arrays.asList(className)));
            } else {
                List<String> classesWithApi = pluginApis.get(apiName);
                classesWithApi.add(className);
            }
        };
        discoverApis(pluginInputStreamSupplier, apiCollector);
        return pluginApis;
    }



    public void discoverApis(Supplier<InputStream> pluginInputStreamSupplier, BiConsumer<String, String> addToCollection) {
        // The first pass collects every class in the plugin. Any api whose signature starts with
        // one of these is dropped as the plugin's own code.
        Set<String> localClasses = new HashSet<>(KNOWN_NON_APPIAN_API_PACKAGES);
        try (InputStream is = pluginInputStreamSupplier.get()) {
            localClasses.addAll(getClasses(is));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        //read zip file and walk the class files
        try (ZipInputStream zis = new ZipInputStream(pluginInputStreamSupplier.get())) {

            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Only top-level entries of the plugin are walked here. Class files inside
                // embedded jars only feed the local class set.
                if (entry.getName().toLowerCase().endsWith(".class")) {
                    // The zip stream sits at the start of this entry, so the walker reads just
                    // this class file.
                    Set<Api> apis = ClassWalker.getApisFromByteCodeUsingJavasisst(zis, false);
                    for(Api api : apis) {
                        String apiSignature = api.getSignature();
                        // The two prefixes cannot both match one signature, so each api is
                        // reported at most once per class file.
                        for (String apiPackage : APPIAN_API_PACKAGES) {

                            if (apiSignature.startsWith(apiPackage)) {

                                boolean isLocalClass = false;

                                for (String localClass : localClasses) {
                                    if (apiSignature.startsWith(localClass)) {
                                        isLocalClass = true;
                                        break;
                                    }
                                }

                                //If the api is not a local class then add the api and the class to the collection.
                                if (!isLocalClass) {
                                    String className = getClassFromPath(entry.getName());
                                    addToCollection.accept(apiSignature, className);
                                }
                            }
                        }
                    }
                }
            }

        } catch (CannotCompileException | ClassNotFoundException | IOException  e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Converts a file path to a java class package name
     *
     * @param path the path of the class file within the zip
     * @return the class path of the class as java (e.g. com/example/Hello.class -> com.example.Hello.java)
     */
    public static String getClassFromPath(String path) {
        path = path.replace('/', '.');
        // The regex only rewrites a trailing "class", e.g. com/ex/A$B.class becomes
        // com.ex.A$B.java.
        return path.replaceAll("class$", "java");
    }

    /**
     * Recurses into embedded jars and returns the dotted names of all non-test classes found.
     */
    private static Set<String> getClasses(InputStream is) throws IOException {
        Set<String> localClasses = new HashSet<>();

        //not closed here: the caller owns the stream, and embedded jars are read from the enclosing zip stream
        ZipInputStream zis = new ZipInputStream(is);

        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            String name = entry.getName().toLowerCase();
            // The .class check ignores case, but the Test suffix check does not.
            if (name.endsWith(".class") && !entry.getName().endsWith("Test.class")) {
                // Drops the six characters of ".class" and turns both '/' and '$' into dots, e.g.
                // com/x/A$B.class becomes com.x.A.B.
                localClasses.add(entry.getName().substring(0, entry.getName().length() - 6).replace('/', '.').replace('$', '.'));
            } else if (entry.getName().matches(PLUGIN_DIR_PATTERN_STRING)) { //check inside embedded jars
                // The nested read uses the same stream, which is positioned at the jar entry, so
                // the embedded jar's entries are read in place.
                localClasses.addAll(getClasses(zis));
            }
        }

        return localClasses;
    }

}
