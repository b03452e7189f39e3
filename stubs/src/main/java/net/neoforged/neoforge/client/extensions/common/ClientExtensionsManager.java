// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The client extensions registered through RegisterClientExtensionsEvent, per item and per block. */
final class ClientExtensionsManager {
    static final Map<Item, IClientItemExtensions> ITEM_EXTENSIONS = new IdentityHashMap<>();
    static final Map<Block, IClientBlockExtensions> BLOCK_EXTENSIONS = new IdentityHashMap<>();

    private ClientExtensionsManager() {}

    static <T, E> void register(T target, E extensions, Map<T, E> map) {
        if (map.putIfAbsent(target, extensions) != null)
            throw new IllegalStateException("Client extensions for " + target + " are already registered");
    }
}
