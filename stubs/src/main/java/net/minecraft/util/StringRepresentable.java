// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    /** A codec writing the constant's serialized name. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        return Codec.STRING.xmap(name -> {
            for (E e : values.get()) if (e.getSerializedName().equals(name)) return e;
            throw new IllegalArgumentException("Unknown element name: " + name);
        }, StringRepresentable::getSerializedName);
    }
}
