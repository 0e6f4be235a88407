/*
 * Builds one plugin archive from generated classes and checks the scanner entry points against it:
 * discoverApisUsedInPlugin on a File and on a stream supplier, discoverApisUsedInPluginClasses,
 * which maps each API to the classes using it, and discoverApis, which reports each use through a
 * callback. The archive is built once in buildPlugin and shared through the static pluginBytes and
 * plugin fields, so tests only read it. A last test checks that a missing file and a corrupt class
 * entry raise RuntimeException.
 */
package com.torneno.plugin.apiscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginApiScannerImplTest {

    @TempDir
    static Path dir;

    /**
     * Raw archive bytes, kept so tests can feed the same content as a stream instead of a file.
     */
    private static byte[] pluginBytes;
    private static File plugin;

    private final PluginApiScanner scanner = new PluginApiScannerImpl();

    /**
     * Builds a plugin whose classes use com.appian.api.Base and Service, its own Helper, a com.torneno.plugins.
     * class, a com.appian. class from an embedded jar and java.lang.System. The com.appian. classes stay out of it.
     */
    @BeforeAll
    static void buildPlugin() throws Exception {
        // true adds the system class path, so java.lang types resolve when the method bodies below
        // are compiled.
        ClassPool pool = new ClassPool(true);
        // Base, Service and Util are generated but never written into the archive; only references
        // to them end up in its bytecode.
        CtClass base = pool.makeClass("com.appian.api.Base");
        base.addConstructor(CtNewConstructor.defaultConstructor(base));
        CtClass service = pool.makeClass("com.appian.api.Service");
        service.addConstructor(CtNewConstructor.make("public Service(long id) {}", service));
        service.addMethod(CtNewMethod.make("public void find(int i, String[][] s) {}", service));
        CtClass util = pool.makeClass("com.torneno.plugins.Util");
        util.addMethod(CtNewMethod.make("public static void go() {}", util));
        CtClass lib = pool.makeClass("com.appian.lib.Lib");
        lib.addMethod(CtNewMethod.make("public static void call() {}", lib));

        CtClass helper = pool.makeClass("com.example.Helper");
        helper.addConstructor(CtNewConstructor.defaultConstructor(helper));
        // Helper also constructs Service, giving Service.<init>(long) two using classes.
        helper.addMethod(CtNewMethod.make("public void help() { new com.appian.api.Service(2L); }", helper));
        // Hello extends Base, so its default constructor calls Base.<init>(), which is why that
        // entry is expected.
        CtClass hello = pool.makeClass("com.example.Hello", base);
        hello.addConstructor(CtNewConstructor.defaultConstructor(hello));
        hello.addMethod(CtNewMethod.make("public void run() {"
                + " new com.appian.api.Service(1L).find(1, (String[][]) null);"
                + " new com.example.Helper().help(); com.torneno.plugins.Util.go();"
                + " com.appian.lib.Lib.call(); System.currentTimeMillis(); }", hello));
        // An empty interface, stored in the archive itself under its own name.
        CtClass test = pool.makeInterface("com.appian.it.HelloTest");

        // Lib is packed only inside a nested jar under META-INF/lib, never as a top-level class
        // entry.
        byte[] jar = zip(Map.of("com/appian/lib/Lib.class", lib.toBytecode()));
        pluginBytes = zip(Map.of("com/example/Hello.class", hello.toBytecode(),
                "com/example/Helper.class", helper.toBytecode(),
                "com/appian/it/HelloTest.class", test.toBytecode(),
                "META-INF/lib/lib.jar", jar));
        plugin = Files.write(dir.resolve("plugin.zip"), pluginBytes).toFile();
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            // Map.of has no fixed iteration order; the TreeMap writes entries in name order on
            // every run.
            for (Map.Entry<String, byte[]> entry : new TreeMap<>(entries).entrySet()) {
                zos.putNextEntry(new ZipEntry(entry.getKey()));
                zos.write(entry.getValue());
            }
        }
        // Read only after the try block closes the stream, since closing writes the zip's central
        // directory.
        return out.toByteArray();
    }

    @Test
    void discoversApisUsedInPlugin() {
        // HelloTest is expected although it sits in the plugin and nothing uses it, while Helper,
        // Util, Lib.call from the nested jar and System.currentTimeMillis are absent.
        Set<String> expected = new TreeSet<>(List.of(
                "com.appian.api.Base",
                "com.appian.api.Base.<init>()",
                "com.appian.api.Service",
                "com.appian.api.Service.<init>(long)",
                "com.appian.api.Service.find(int, java.lang.String[][])",
                "com.appian.it.HelloTest"));
        assertEquals(expected, scanner.discoverApisUsedInPlugin(plugin));
        // The supplier builds a new stream on each call, so every read starts at the first byte.
        assertEquals(expected, new PluginApiScannerImpl().discoverApisUsedInPlugin(
                () -> new ByteArrayInputStream(pluginBytes)));
    }

    @Test
    void discoversClassesUsingEachApi() {
        PluginApiScannerImpl impl = new PluginApiScannerImpl();
        Map<String, List<String>> byApi = impl.discoverApisUsedInPluginClasses(plugin);
        // Values are class names with .java appended; their order is not asserted, so the list is
        // sorted first.
        assertEquals(List.of("com.example.Hello.java", "com.example.Helper.java"),
                byApi.get("com.appian.api.Service.<init>(long)").stream().sorted().toList());

        Map<String, List<String>> collected = new HashMap<>();
        impl.discoverApis(() -> new ByteArrayInputStream(pluginBytes),
                (api, className) -> collected.computeIfAbsent(api, k -> new ArrayList<>()).add(className));
        // Map equality compares each list in order, so the callback must report an API's users in
        // the same order the map-returning method lists them.
        assertEquals(byApi, collected);
    }

    @Test
    void failsOnMissingFileOrBadClassFile() throws IOException {
        assertThrows(RuntimeException.class,
                () -> scanner.discoverApisUsedInPlugin(dir.resolve("missing.zip").toFile()));
        // A .class entry holding plain text makes class parsing fail.
        File bad = Files.write(dir.resolve("bad.zip"),
                zip(Map.of("com/example/Bad.class", "not a class".getBytes()))).toFile();
        assertThrows(RuntimeException.class, () -> scanner.discoverApisUsedInPlugin(bad));
    }
}
