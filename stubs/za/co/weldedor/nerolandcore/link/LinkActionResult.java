// Stand-in for za.co.weldedor.nerolandcore.link.LinkActionResult (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.google.gson.*;

public class LinkActionResult {
    public static LinkActionResult error(LinkActionResult.Error error, String message) { return null; }
    public static LinkActionResult ok(JsonObject payload) { return null; }
    protected LinkActionResult() {}
    public enum Error {
        VALIDATION, ACTION_DISABLED, PLAYER_OFFLINE_REQUIRED, INTERNAL;
    }
}
