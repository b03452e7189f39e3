// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;

/** One setting: a caption and its current value. */
public final class OptionInstance<T> {
    private final String caption;
    private final Consumer<T> onValueUpdate;
    T value;

    public OptionInstance(String caption, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        if (!Objects.equals(this.value, value)) {
            this.value = value;
            onValueUpdate.accept(value);
        }
    }

    @Override
    public String toString() {
        return caption;
    }
}
