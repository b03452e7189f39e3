/*
 * Registers the client-side rendering hooks on the mod event bus: a block-entity renderer for the
 * MLRS block entity, and a custom item renderer shared by the GRAD, TORNADO, HIMARS and TOS items.
 * init must be given the mod bus before those registration events fire. Registering the renderer
 * also clears the MlrsModels cache, and the item renderer is built lazily on first request and
 * then reused from a static field.
 */
package com.talvitia.advancedwar.artillery.client;

import com.talvitia.advancedwar.artillery.ArtyRegistry;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client wiring: the MRLS block-entity renderer and its item-stack view.
 */
public final class ArtyClient {
    /**
     * Null until the first getCustomRenderer call; after that, all four items share this instance.
     */
    private static MlrsRenderer.Items items;

    private ArtyClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(ArtyClient::renderers);
        modBus.addListener(ArtyClient::itemExtensions);
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // The cache is cleared after registration, so the meshes are rebuilt the next time they
        // are drawn.
        e.registerBlockEntityRenderer(ArtyRegistry.MLRS_BE.get(), MlrsRenderer::new);
        // drop cached models so they are rebuilt
        MlrsModels.clear();
    }

    private static void itemExtensions(RegisterClientExtensionsEvent e) {
        e.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built lazily because the Items constructor reads the block-entity dispatcher and
                // entity models from Minecraft.getInstance().
                if (items == null) items = new MlrsRenderer.Items();
                return items;
            }
        }, new Item[]{(Item) ArtyRegistry.GRAD_ITEM.get(), (Item) ArtyRegistry.TORNADO_ITEM.get(),
                (Item) ArtyRegistry.HIMARS_ITEM.get(), (Item) ArtyRegistry.TOS_ITEM.get()});
    }
}
