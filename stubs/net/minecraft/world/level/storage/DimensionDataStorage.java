// Stand-in for Minecraft's DimensionDataStorage: saved data by name, loaded from and written to
// the save folder, here a map of file name to its tag that outlives the level.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };

    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> files;

    public DimensionDataStorage(Map<String, CompoundTag> files) {
        this.files = files;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag file = files.get(name);
            // The factory's DataFixTypes is ignored here; Minecraft runs a stored tag through the
            // data fixer before reading it.
            data = file == null
                    ? factory.constructor().get()
                    : factory.deserializer().apply(file.getCompound("data"), REGISTRIES);
            cache.put(name, data);
        }
        return (T) data;
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                CompoundTag file = new CompoundTag();
                file.put("data", data.save(new CompoundTag(), REGISTRIES));
                files.put(name, file);
                data.setDirty(false);
            }
        });
    }
}
