// Stand-in for net.fabricmc.fabric.api.event.Event (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class Event <T> {
    public void register(T listener) { }
    protected Event() {}
}
