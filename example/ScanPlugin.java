import com.torneno.plugin.apiscanner.PluginApiScannerImpl;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Prints each platform API that a plugin archive uses, with the classes that use it.
 */
public class ScanPlugin {
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: ScanPlugin <plugin archive>");
            System.exit(2);
        }
        Map<String, List<String>> apis = new PluginApiScannerImpl().discoverApisUsedInPluginClasses(new File(args[0]));
        // Copying into a TreeMap prints the APIs in sorted order, whatever order the scanner's map
        // holds them in.
        new TreeMap<>(apis).forEach((api, classes) -> System.out.println(api + "\n    used by " + classes));
    }
}
