// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** Keeps each SavedData by name; reads it from <folder>/<name>.dat on first use and writes dirty ones on save(). */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    @Nullable private final Path folder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(@Nullable Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T t = get(factory, name);
        if (t != null) return t;
        T made = factory.constructor().get();
        set(name, made);
        return made;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null && !cache.containsKey(name)) {
            d = read(factory, name);
            cache.put(name, d);
        }
        return (T) d;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    @Nullable
    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        if (folder == null) return null;
        Path f = folder.resolve(name + ".dat");
        if (!Files.exists(f)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
            // Unlike Minecraft, this applies no data fixing by the saved DataVersion, and save()
            // writes no DataVersion.
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException e) {
            // A read failure throws here, while Minecraft logs it and returns null, and
            // computeIfAbsent then builds a new one.
            throw new RuntimeException("Could not read saved data " + f, e);
        }
    }

    public void save() {
        if (folder == null) return;
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            SavedData d = e.getValue();
            if (d == null || !d.isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", d.save(new CompoundTag(), registries));
            try {
                Files.createDirectories(folder);
                NbtIo.writeCompressed(root, folder.resolve(e.getKey() + ".dat"));
            } catch (IOException ex) {
                // A write failure throws here and stops the loop, while Minecraft logs it and goes
                // on.
                throw new RuntimeException("Could not save data " + e.getKey(), ex);
            }
            d.setDirty(false);
        }
    }
}
