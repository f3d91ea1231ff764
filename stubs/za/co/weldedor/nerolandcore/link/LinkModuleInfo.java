// Stand-in for za.co.weldedor.nerolandcore.link.LinkModuleInfo (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public record LinkModuleInfo (String moduleId, String version, int schemaVersion, List<String> sections, List<String> actions) {
}
