// Stand-in for net.minecraft.world.item.enchantment.ItemEnchantments (I): a plain replacement written from the mod's calls.
package net.minecraft.world.item.enchantment;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class ItemEnchantments {
    public int size() { return 0; }
    protected ItemEnchantments() {}
}
