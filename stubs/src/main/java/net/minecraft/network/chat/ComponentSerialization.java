// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

import java.util.ArrayList;
import java.util.List;

/** Writes a component tree (text or translation key and arguments, style, siblings) to a buffer and reads it back. */
public final class ComponentSerialization {
    /**
     * Uses its own byte layout here, while the game encodes components as NBT through its
     * component codec, so bytes from this stub do not match what the game sends or accepts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);
    /**
     * Is the very same codec here, while the game builds a separate trusted codec that lifts the
     * NBT size limit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    private ComponentSerialization() {}

    private static void write(FriendlyByteBuf buf, Component c) {
        if (c.getContents() instanceof TranslatableContents t) {
            buf.writeByte(1);
            buf.writeUtf(t.getKey());
            buf.writeBoolean(t.getFallback() != null);
            if (t.getFallback() != null) buf.writeUtf(t.getFallback());
            buf.writeVarInt(t.getArgs().length);
            for (Object arg : t.getArgs()) {
                writeArg(buf, arg);
            }
        } else {
            buf.writeByte(0);
            // Any content other than a translation key goes out as plain text here, so other
            // content kinds come back as literals, unlike the game, which keeps them.
            buf.writeUtf(c.getContents() instanceof PlainTextContents p ? p.text() : c.getString());
        }
        Style s = c.getStyle();
        buf.writeBoolean(s.color != null);
        if (s.color != null) buf.writeInt(s.color.getValue());
        for (Boolean b : new Boolean[]{s.bold, s.italic, s.underlined, s.strikethrough, s.obfuscated}) buf.writeByte(b == null ? 0 : b ? 2 : 1);
        buf.writeVarInt(c.getSiblings().size());
        for (Component sibling : c.getSiblings()) write(buf, sibling);
    }

    /** An argument keeps its kind: component, number, boolean, or else its text. */
    private static void writeArg(FriendlyByteBuf buf, Object arg) {
        if (arg instanceof Component c) { buf.writeByte(1); write(buf, c); }
        else if (arg instanceof Integer i) { buf.writeByte(2); buf.writeInt(i); }
        else if (arg instanceof Long l) { buf.writeByte(3); buf.writeLong(l); }
        else if (arg instanceof Double d) { buf.writeByte(4); buf.writeDouble(d); }
        else if (arg instanceof Float f) { buf.writeByte(5); buf.writeFloat(f); }
        else if (arg instanceof Boolean b) { buf.writeByte(6); buf.writeBoolean(b); }
        else { buf.writeByte(0); buf.writeUtf(String.valueOf(arg)); }
    }

    private static Object readArg(FriendlyByteBuf buf) {
        return switch (buf.readByte()) {
            case 1 -> read(buf);
            case 2 -> buf.readInt();
            case 3 -> buf.readLong();
            case 4 -> buf.readDouble();
            case 5 -> buf.readFloat();
            case 6 -> buf.readBoolean();
            default -> buf.readUtf();
        };
    }

    private static Component read(FriendlyByteBuf buf) {
        MutableComponent c;
        if (buf.readByte() == 1) {
            String key = buf.readUtf();
            String fallback = buf.readBoolean() ? buf.readUtf() : null;
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = readArg(buf);
            c = MutableComponent.create(new TranslatableContents(key, fallback, args));
        } else {
            c = MutableComponent.create(PlainTextContents.create(buf.readUtf()));
        }
        TextColor color = buf.readBoolean() ? TextColor.fromRgb(buf.readInt()) : null;
        Boolean[] flags = new Boolean[5];
        for (int i = 0; i < 5; i++) {
            byte b = buf.readByte();
            flags[i] = b == 0 ? null : b == 2;
        }
        c.setStyle(new Style(color, flags[0], flags[1], flags[2], flags[3], flags[4]));
        int n = buf.readVarInt();
        List<Component> siblings = new ArrayList<>(n);
        for (int i = 0; i < n; i++) siblings.add(read(buf));
        siblings.forEach(c::append);
        return c;
    }
}
