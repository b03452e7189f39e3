// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Base of the classes that carry attachments (Entity extends it). Attachments whose type has a codec are
 * saved under {@link #ATTACHMENTS_NBT_KEY} by {@link #serializeAttachments} and read back by
 * {@link #deserializeAttachments}; the holder's own save/load calls them.
 */
public abstract class AttachmentHolder implements IAttachmentHolder {
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";

    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public final <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> Objects.requireNonNull(type.defaultValueSupplier.get()));
    }

    @SuppressWarnings("unchecked")
    @Override
    @Nullable
    public final <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, Objects.requireNonNull(data));
    }

    /** The saved attachments as a compound keyed by attachment type id, or null when none is saved. */
    @Nullable
    public final CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(e.getKey());
            Tag value = encode(e.getKey(), e.getValue());
            if (id != null && value != null) tag.put(id.toString(), value);
        }
        return tag.isEmpty() ? null : tag;
    }

    /** Reads back what {@link #serializeAttachments} wrote; unknown ids are skipped. */
    protected final void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type != null && type.codec != null) decodeInto(type, tag.get(key));
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static <T> Tag encode(AttachmentType<T> type, Object value) {
        Codec<T> codec = type.codec;
        return codec == null ? null : codec.encodeStart(NbtOps.INSTANCE, (T) value).result().orElse(null);
    }

    private <T> void decodeInto(AttachmentType<T> type, Tag tag) {
        type.codec.parse(NbtOps.INSTANCE, tag).result().ifPresent(v -> attachments.put(type, v));
    }
}
