// Stand-in for net.minecraft.world.level.storage.LevelData: the game's level data: here only the respawn point.
package net.minecraft.world.level.storage;

import net.minecraft.core.GlobalPos;

public class LevelData {
    protected LevelData() {}
    public record RespawnData (GlobalPos globalPos, float yaw, float pitch) {
    }
}
