/*
 * Sets up the client half of the defense module. On the mod bus it registers renderers for the
 * door and drone block entities and entities, the FPV exit key mapping and custom item renderers.
 * FpvClient.init runs directly during init rather than on an event. One shared item extension
 * draws big door items through DoorModels with the door texture and all its other items through
 * DroneIcons.
 */
package com.talvitia.advancedwar.defense.client;

import com.talvitia.advancedwar.defense.door.BigDoorBlock;
import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client-Seite des Verteidigungsmoduls (Renderer, Item-Modelle, FPV-Steuerung). */
public final class DefenseClient {

    private DefenseClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(DefenseClient::renderers);
        modBus.addListener(DefenseClient::itemExtensions);
        // Registering FpvClient.EXIT here is what makes the game recognise that key binding.
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(FpvClient.EXIT));
        FpvClient.init();
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Each block entity or entity type is paired with the constructor of its renderer.
        e.registerBlockEntityRenderer(DRegistry.BIG_DOOR_BE.get(), BigDoorRenderer::new);
        e.registerBlockEntityRenderer(DRegistry.GERAN_LAUNCHER_BE.get(), DroneRenderers.Launcher::new);
        e.registerBlockEntityRenderer(DRegistry.INTERCEPTOR_STATION_BE.get(), DroneRenderers.Station::new);
        e.registerEntityRenderer(DRegistry.GERAN.get(), DroneRenderers.Geran::new);
        e.registerEntityRenderer(DRegistry.FPV_DRONE.get(), DroneRenderers.Fpv::new);
        e.registerEntityRenderer(DRegistry.INTERCEPTOR_DRONE.get(), DroneRenderers.Interceptor::new);
        // Zwischengespeicherte Modelle verwerfen
        DoorModels.clear();
        DroneModels.clear();
    }

    private static void itemExtensions(RegisterClientExtensionsEvent e) {
        // Tueren als 3D-Modell, uebrige Items ueber die Drohnen-Icons rendern
        IClientItemExtensions ext = new IClientItemExtensions() {
            // Built on the first getCustomRenderer call and then reused, since every item
            // registered below shares this one extension instance.
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    Minecraft mc = Minecraft.getInstance();
                    renderer = new BlockEntityWithoutLevelRenderer(mc.getBlockEntityRenderDispatcher(),
                            mc.getEntityModels()) {
                        @Override
                        public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                                                 MultiBufferSource buffers, int light, int overlay) {
                            // Only a BlockItem whose block is a BigDoorBlock takes the door path,
                            // using that door's kind; every other stack falls to DroneIcons.
                            if (stack.getItem() instanceof BlockItem bi
                                    && bi.getBlock() instanceof BigDoorBlock door) {
                                DoorModels.renderIcon(door.kind, pose, buffers.getBuffer(
                                        RenderType.entityCutoutNoCull(BigDoorRenderer.TEXTURE)), light);
                            } else { // Drohnen-Items und Stationen
                                DroneIcons.render(stack, pose, buffers, light);
                            }
                        }
                    };
                }
                return renderer;
            }
        };
        // The cast requires every BIG_DOORS entry to hold a BigDoorBlock, otherwise this throws
        // ClassCastException while collecting the items.
        e.registerItem(ext, DRegistry.BIG_DOORS.values().stream()
                .map(b -> ((BigDoorBlock) b.get()).asItem()).toArray(Item[]::new));
        // Drohnen, Werfer und Abfangstation
        e.registerItem(ext,
                DRegistry.GERAN_ITEM.get(), DRegistry.GERAN_LAUNCHER_ITEM.get(),
                DRegistry.FPV_HEAT_ITEM.get(), DRegistry.FPV_FIBER_ITEM.get(),
                DRegistry.FPV_FRAG_ITEM.get(), DRegistry.INTERCEPTOR_ITEM.get(),
                DRegistry.INTERCEPTOR_STATION_ITEM.get());
    }
}
