// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus: mods attach client extensions to their items and blocks. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) ClientExtensionsManager.register(item, extensions, ClientExtensionsManager.ITEM_EXTENSIONS);
    }

    public void registerBlock(IClientBlockExtensions extensions, Block... blocks) {
        for (Block block : blocks) ClientExtensionsManager.register(block, extensions, ClientExtensionsManager.BLOCK_EXTENSIONS);
    }
}
