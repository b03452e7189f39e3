// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;
import javax.annotation.Nullable;

/** Something that carries data attachments (entities, levels, chunks). */
public interface IAttachmentHolder {
    /** The attachment's value; the type's default is created and attached on first read. */
    <T> T getData(AttachmentType<T> type);

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    /** Sets the value and answers the previous one (null if there was none). */
    @Nullable
    <T> T setData(AttachmentType<T> type, T data);

    @Nullable
    default <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }
}
