// Stand-in for za.co.weldedor.nerolandcore.link.LinkEventBus (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class LinkEventBus {
    public void publish(LinkEvent event) { }
    protected LinkEventBus() {}
}
