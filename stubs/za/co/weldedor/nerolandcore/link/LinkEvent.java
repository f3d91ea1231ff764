// Stand-in for za.co.weldedor.nerolandcore.link.LinkEvent (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.google.gson.*;

public class LinkEvent {
    public static LinkEvent forPlayer(String moduleId, String topic, UUID player, JsonObject payload) { return null; }
    protected LinkEvent() {}
}
