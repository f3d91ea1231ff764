// Stand-in for net.fabricmc.fabric.api.transfer.v1.item.ItemVariant (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.transfer.v1.item;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class ItemVariant {
    protected ItemVariant() {}
}
