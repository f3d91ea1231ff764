// Stand-in for za.co.weldedor.nerolandcore.link.LinkAlert (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class LinkAlert {
    public static LinkAlert raise(String id, String source, LinkAlert.Severity severity, String text) { return null; }
    protected LinkAlert() {}
    public enum Severity {
        INFO, WARN;
    }
}
