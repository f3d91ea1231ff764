// Stand-in for net.minecraft.world.entity.EntityType (R): a plain replacement written from the mod's calls.
package net.minecraft.world.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.chat.Component;

public class EntityType <T extends Entity> {
    public String getDescriptionId() { return null; }
    public MobCategory getCategory() { return null; }
    public Component getDescription() { return null; }
    protected EntityType() {}
}
