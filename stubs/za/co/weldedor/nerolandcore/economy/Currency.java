// Stand-in for za.co.weldedor.nerolandcore.economy.Currency (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.economy;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.Identifier;

public class Currency {
    public Identifier id() { return null; }
    protected Currency() {}
}
