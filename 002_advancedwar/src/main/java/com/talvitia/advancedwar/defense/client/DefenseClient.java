/*
 * Client-only wiring: init attaches listeners to the mod event bus for entity and block entity
 * renderers, item render extensions and the FPV exit key, then initializes the FPV client. The
 * renderer handler binds each block entity and entity type to its renderer and resets DoorModels
 * and DroneModels. The extensions handler gives door items and drone-related items one shared item
 * renderer that picks a door icon or a drone icon per stack.
 */
package com.talvitia.advancedwar.defense.client;

import com.talvitia.advancedwar.defense.door.BigDoorBlock;
import com.talvitia.advancedwar.defense.registry.DRegistry;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** 클라이언트 전용 등록 배선. */
public final class DefenseClient {

    private DefenseClient() {}

    /**
     * Listeners only receive an event if they are attached before the bus posts it, so this must
     * run before these registration events fire.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(DefenseClient::renderers);
        modBus.addListener(DefenseClient::itemExtensions);
        // The explicit parameter type on the lambda tells the bus which event type this listener
        // takes.
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(FpvClient.EXIT));
        FpvClient.init();
    }

    /**
     * The grenade reuses the vanilla thrown-item renderer, which draws the item the grenade
     * reports as its default.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(DRegistry.BIG_DOOR_BE.get(), BigDoorRenderer::new);
        e.registerBlockEntityRenderer(DRegistry.GERAN_LAUNCHER_BE.get(), DroneRenderers.Launcher::new);
        e.registerBlockEntityRenderer(DRegistry.INTERCEPTOR_STATION_BE.get(), DroneRenderers.Station::new);
        e.registerEntityRenderer(DRegistry.GERAN.get(), DroneRenderers.Geran::new);
        e.registerEntityRenderer(DRegistry.FPV_DRONE.get(), DroneRenderers.Fpv::new);
        e.registerEntityRenderer(DRegistry.INTERCEPTOR_DRONE.get(), DroneRenderers.Interceptor::new);
        e.registerEntityRenderer(DRegistry.SMOKE.get(), SmokeRenderer::new);
        e.registerEntityRenderer(DRegistry.SMOKE_GRENADE.get(), ThrownItemRenderer::new);
        // Both resets run on each pass of this event, after the renderers above are bound.
        DoorModels.clear();
        DroneModels.clear();
    }

    /** 커스텀 아이템 렌더러 하나를 도어·드론 아이템이 공유 → 도어 아이콘/드론 아이콘 분기. */
    private static void itemExtensions(RegisterClientExtensionsEvent e) {
        // One extensions object is registered for every door and drone item, so they all share the
        // single renderer held in its field.
        IClientItemExtensions ext = new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built on the first request rather than in the event handler, then kept in the
                // field and returned for every later call.
                if (renderer == null) {
                    Minecraft mc = Minecraft.getInstance();
                    renderer = new BlockEntityWithoutLevelRenderer(
                            mc.getBlockEntityRenderDispatcher(), mc.getEntityModels()) {
                        @Override
                        public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                                                 MultiBufferSource buffers, int light, int overlay) {
                            // Block items whose block is a BigDoorBlock get a door icon for that
                            // door's kind, drawn with the door texture in a cutout, no-cull layer.
                            if (stack.getItem() instanceof BlockItem bi
                                    && bi.getBlock() instanceof BigDoorBlock door) {
                                // 도어 아이템 — 인벤토리용 문 아이콘.
                                DoorModels.renderIcon(door.kind, pose,
                                        buffers.getBuffer(RenderType
                                                .entityCutoutNoCull(BigDoorRenderer.TEXTURE)), light);
                            } else {
                                // Any other stack using this extension, such as the drone and
                                // launcher items registered below, is drawn by DroneIcons.
                                DroneIcons.render(stack, pose, buffers, light);
                            }
                        }
                    };
                }
                return renderer;
            }
        };
        // 도어 아이템 전부 같은 커스텀 렌더(레지스트리 순회 — 종 추가 시 자동 반영).
        e.registerItem(ext, DRegistry.BIG_DOORS.values().stream()
                .map(b -> b.get().asItem()).toArray(Item[]::new));
        // The drone, launcher and station items share the same extension object and therefore the
        // same cached renderer.
        e.registerItem(ext,
                DRegistry.GERAN_ITEM.get(), DRegistry.GERAN_LAUNCHER_ITEM.get(),
                DRegistry.FPV_HEAT_ITEM.get(), DRegistry.FPV_FIBER_ITEM.get(), DRegistry.FPV_FRAG_ITEM.get(),
                DRegistry.INTERCEPTOR_ITEM.get(), DRegistry.INTERCEPTOR_STATION_ITEM.get());
    }
}
