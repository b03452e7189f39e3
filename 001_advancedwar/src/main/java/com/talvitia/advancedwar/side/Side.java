/*
 * Holds one faction's state and converts it to and from NBT: save writes each field under a fixed
 * key, and load reads the same keys back into a new Side. The name, color, banner, members and
 * leader are package-private and mutable, so code in this package changes them directly; only id
 * and the AI flag are fixed at construction.
 */
package com.talvitia.advancedwar.side;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * A faction: its name, its color, its standard (a banner item stack), and its
 * member list.
 */
public final class Side {
    /** Prefix of side names that are translation keys. */
    public static final String KEY = "side.advancedwar.";

    public final String id;
    final boolean ai;
    String name;
    int color;
    ItemStack banner;
    /**
     * A LinkedHashSet drops duplicate UUIDs and keeps insertion order, so save writes members in
     * the order they joined and load restores that order.
     */
    final Set<UUID> members = new LinkedHashSet<>();
    @Nullable UUID leader;

    Side(String id, String name, int color, ItemStack banner, boolean ai) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.banner = banner;
        this.ai = ai;
    }

    public String name() { return name; }
    public int color() { return color; }
    public ItemStack banner() { return banner; }
    public boolean ai() { return ai; }
    /**
     * A read-only view, not a copy: it reflects later changes to members.
     */
    public Set<UUID> members() { return Collections.unmodifiableSet(members); }
    @Nullable public UUID leader() { return leader; }

    /** Colored display name; translated when the name is a translation key. */
    public Component displayName() { return displayName(name, color); }

    /** Static form usable without a Side instance. */
    public static MutableComponent displayName(String name, int color) {
        // A name such as "side.advancedwar.red" starts with KEY and is looked up as a translation;
        // any other name is shown as typed.
        MutableComponent c = name.startsWith(KEY)
                ? Component.translatable(name) : Component.literal(name);
        return c.withStyle(s -> s.withColor(color));
    }

    // ---- NBT ----------------------------------------------------------------
    CompoundTag save(HolderLookup.Provider reg) {
        CompoundTag t = new CompoundTag();
        t.putString("Id", id);
        t.putString("Name", name);
        t.putInt("Color", color);
        t.putBoolean("Ai", ai);
        // An empty banner is left out, and load falls back to ItemStack.EMPTY when the key is
        // missing.
        if (!banner.isEmpty()) t.put("Banner", banner.save(reg));
        ListTag list = new ListTag();
        for (UUID u : members) list.add(NbtUtils.createUUID(u));
        t.put("Members", list);
        if (leader != null) t.putUUID("Leader", leader);
        return t;
    }

    static Side load(CompoundTag t, HolderLookup.Provider reg) {
        ItemStack banner = t.contains("Banner")
                ? ItemStack.parseOptional(reg, t.getCompound("Banner")) : ItemStack.EMPTY;
        Side s = new Side(t.getString("Id"), t.getString("Name"), t.getInt("Color"),
                banner, t.getBoolean("Ai"));
        // 11 is the NBT int-array tag type that createUUID produces; a list stored with another
        // element type reads as empty.
        for (Tag u : t.getList("Members", 11)) s.members.add(NbtUtils.loadUUID(u));
        // Leader is optional; without the key it stays null.
        if (t.hasUUID("Leader")) s.leader = t.getUUID("Leader");
        return s;
    }
}
