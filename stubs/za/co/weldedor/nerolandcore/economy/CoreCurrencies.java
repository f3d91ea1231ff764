// Stand-in for za.co.weldedor.nerolandcore.economy.CoreCurrencies (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.economy;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class CoreCurrencies {
    public static Currency CREDITS = null;
    protected CoreCurrencies() {}
}
