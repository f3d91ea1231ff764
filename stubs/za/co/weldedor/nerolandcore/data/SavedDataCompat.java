// Stand-in for za.co.weldedor.nerolandcore.data.SavedDataCompat: version shims for building saved-data types and putting data into a level's storage.
package za.co.weldedor.nerolandcore.data;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataCompat {
    protected SavedDataCompat() {}

    public static <T extends SavedData> SavedDataType<T> type(Identifier id, Supplier<T> constructor, Codec<T> codec) {
        return new SavedDataType<>(id, constructor, codec, null);
    }

    /** Puts or replaces the level's value for the type and marks it dirty, so it is saved. */
    public static <T extends SavedData> void set(ServerLevel level, SavedDataType<T> type, T value) {
        level.getDataStorage().set(type, value);
        value.setDirty();
    }
}
