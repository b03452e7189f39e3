/*
 * Wires up the naval client side: on the mod bus it registers the tube, sea drone and ship
 * renderers and the tube item's custom renderer, and on the game bus it hooks the use key, client
 * ticks, level rendering and logout. The ship and drone renderers draw meshes cached in
 * NavalModels. The tube's block renderer and item renderer both go through draw, which uses this
 * class's own cached tube and hatch meshes. The renderer registration listener nulls both sets of
 * caches so they rebuild. Engine sounds are started with engine and then follow their vehicle by
 * themselves each tick.
 */
package com.talvitia.advancedwar.naval.client;

import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.artillery.client.VehicleTex;
import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.client.mesh.Profile;
import com.talvitia.advancedwar.naval.NavalRegistry;
import com.talvitia.advancedwar.naval.PoseidonTubeBlock;
import com.talvitia.advancedwar.naval.PoseidonTubeBlockEntity;
import com.talvitia.advancedwar.naval.SeaDroneEntity;
import com.talvitia.advancedwar.naval.ShipEntity;
import com.talvitia.advancedwar.vehicle.VehicleRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/** Client-only wiring for the naval content: renderers, engine sounds, the ship screen and the tsunami effects. */
public final class NavalClient {
    private static final int OV = OverlayTexture.NO_OVERLAY;
    /**
     * Shared item renderer, built on the first getCustomRenderer call and reused after that;
     * unlike the mesh caches it is never reset.
     */
    private static Items items;
    private NavalClient() {}

    /**
     * Must receive the mod event bus; listeners go on it and on NeoForge.EVENT_BUS, and
     * SeaDroneClient.init runs at once rather than from a listener.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((final EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerBlockEntityRenderer(NavalRegistry.POSEIDON_TUBE_BE.get(), TubeRenderer::new);
            event.registerEntityRenderer(NavalRegistry.SEA_DRONE.get(), DroneRenderer::new);
            event.registerEntityRenderer(NavalRegistry.SHIP.get(), ShipRenderer::new);
            // Drop the cached meshes so they are rebuilt on next use.
            hatch = null; tube = null;
            NavalModels.clear();
        });
        SeaDroneClient.init();

        // Using an empty main hand while riding a ship opens the ship screen instead.
        NeoForge.EVENT_BUS.addListener((final InputEvent.InteractionKeyMappingTriggered event) -> {
            Minecraft mc = Minecraft.getInstance();
            // Only use-item triggers with a player present go on, so attack and pick-block presses
            // pass through untouched.
            if (!event.isUseItem() || mc.player == null) return;
            if (mc.player.getVehicle() instanceof ShipEntity ship && mc.player.getMainHandItem().isEmpty()) {
                // Cancelling stops the normal use action and turning off the swing stops the arm
                // animation; the screen is given the ship's entity id, not the entity.
                event.setCanceled(true);
                event.setSwingHand(false);
                mc.setScreen(new ShipScreen(ship.getId()));
            }
        });
        modBus.addListener((final RegisterClientExtensionsEvent event) ->
                event.registerItem(new IClientItemExtensions() {
                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        if (items == null) items = new Items();
                        return items;
                    }
                }, NavalRegistry.POSEIDON_TUBE_ITEM.get()));

        NeoForge.EVENT_BUS.addListener((final ClientTickEvent.Post event) -> TsunamiFx.tick());
        NeoForge.EVENT_BUS.addListener((final RenderLevelStageEvent event) -> {
            // The event fires once per render stage, so without this filter the tsunami would be
            // drawn several times a frame.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
            TsunamiFx.render(event.getPoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), event.getCamera(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
        });
        NeoForge.EVENT_BUS.addListener((final ClientPlayerNetworkEvent.LoggingOut event) -> TsunamiFx.clear());
    }

    /**
     * Draws the sea drone mesh facing its interpolated yaw, tilted by speed, at 0.6 scale; the
     * zero shadow radius turns off the base renderer's shadow.
     */
    public static class DroneRenderer extends EntityRenderer<SeaDroneEntity> {
        public DroneRenderer(final EntityRendererProvider.Context ctx) {
            super(ctx);
            this.shadowRadius = 0;
        }

        @Override
        public void render(final SeaDroneEntity drone, final float yaw, final float partial, final PoseStack pose,
                           final MultiBufferSource buffers, final int light) {
            // Don't draw the drone while it is the camera entity.
            if (Minecraft.getInstance().getCameraEntity() == drone) return;
            // The push keeps yaw, tilt and scale to the drone alone; for example speed 0.5 tilts
            // it 3 degrees, and any speed of 1 or more hits the 6 degree cap.
            pose.pushPose();
            // rotLerp blends last tick's yaw into this tick's the short way round, so a wrap from
            // 179 to -179 degrees turns the model 2 degrees, not 358.
            pose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, drone.yRotO, drone.getYRot())));
            // Tilt the hull with speed, up to 6 degrees.
            pose.mulPose(Axis.XP.rotationDegrees(-Math.min(6F, drone.speed * 6F)));
            pose.scale(0.6F, 0.6F, 0.6F);
            NavalModels.drone().render(pose.last(),
                    buffers.getBuffer(RenderType.entityCutoutNoCull(VehicleTex.TEXTURE)), light, OV, -1);
            pose.popPose();
            super.render(drone, yaw, partial, pose, buffers, light);
        }

        @Override
        public ResourceLocation getTextureLocation(final SeaDroneEntity drone) {
            return VehicleTex.TEXTURE;
        }
    }

    /**
     * Draws hull, superstructure and CIWS at one shared 0.35 scale, lifted 0.75 blocks and turned
     * to the ship's heading; the zero shadow radius turns off the shadow.
     */
    public static class ShipRenderer extends EntityRenderer<ShipEntity> {
        public ShipRenderer(final EntityRendererProvider.Context ctx) {
            super(ctx);
            this.shadowRadius = 0;
        }

        @Override
        public void render(final ShipEntity ship, final float yaw, final float partial, final PoseStack pose,
                           final MultiBufferSource buffers, final int light) {
            Minecraft mc = Minecraft.getInstance();
            // Riding in first person hides the superstructure so it doesn't block the view.
            boolean bridge = ship.hasPassenger(mc.player) && mc.options.getCameraType().isFirstPerson();
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(VehicleTex.TEXTURE));
            float heading = -Mth.rotLerp(partial, ship.yRotO, ship.getYRot());
            pose.pushPose();
            pose.translate(0, 0.75, 0);
            pose.mulPose(Axis.YP.rotationDegrees(heading));
            // While sinking, the pitch grows 0.08 degrees per tick up to 14, so 100 ticks gives 8
            // degrees and the cap is reached at 175; otherwise the roll stays within 1.2 degrees
            // either way, with a period of about 126 ticks.
            if (ship.sinking() > 0) pose.mulPose(Axis.XP.rotationDegrees(-Math.min(14F, (ship.sinking() + partial) * 0.08F)));
            else pose.mulPose(Axis.ZP.rotationDegrees((float) Math.sin((ship.tickCount + partial) * 0.05D) * 1.2F)); // the swell
            pose.scale(0.35F, 0.35F, 0.35F);
            NavalModels.hull().render(pose.last(), vc, light, OV, -1);
            if (!bridge) NavalModels.superstructure().render(pose.last(), vc, light, OV, -1);
            // The CIWS yaw is absolute, so subtract the hull's heading to turn it in model space.
            pose.pushPose();
            // The offset is in model units after the 0.35 scale, about 3.15 blocks up and 3.5
            // back, which puts the mount on the deckhouse roof at height 9.
            pose.translate(0, 9.0, -10.0);
            // The parent pose is already turned by heading, so the net turn here comes to the
            // interpolated ciwsYaw alone.
            pose.mulPose(Axis.YP.rotationDegrees(Mth.rotLerp(partial, ship.ciwsYawO, ship.ciwsYaw) - heading));
            NavalModels.ciws().render(pose.last(), vc, light, OV, -1);
            pose.popPose();
            pose.popPose();
            super.render(ship, yaw, partial, pose, buffers, light);
        }

        @Override
        public boolean shouldRender(final ShipEntity ship, final Frustum frustum, final double x, final double y, final double z) {
            // The model is much larger than the entity's box, so never frustum-cull it.
            return true;
        }

        @Override
        public ResourceLocation getTextureLocation(final ShipEntity ship) {
            return VehicleTex.TEXTURE;
        }
    }

    /** Starts a looping engine sound that follows the vehicle and scales with its speed. */
    public static void engine(Entity vehicle, boolean ship) {
        Minecraft.getInstance().getSoundManager().play(new Engine(vehicle, ship));
    }

    static class Engine extends AbstractTickableSoundInstance {
        private final Entity vehicle;
        private final boolean ship;

        Engine(final Entity vehicle, final boolean ship) {
            super(ship ? VehicleRegistry.SND_TRUCK.get() : NavalRegistry.SND_SEA_DRONE.get(),
                    SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.vehicle = vehicle;
            this.ship = ship;
            this.looping = true;
            this.delay = 0;
            // This starting volume holds only until the first tick works it out from speed; the
            // position is copied here so the sound starts at the vehicle.
            this.volume = 0.1F;
            this.x = vehicle.getX(); this.y = vehicle.getY(); this.z = vehicle.getZ();
        }

        @Override
        public void tick() {
            if (vehicle.isRemoved()) { stop(); return; }
            x = vehicle.getX(); y = vehicle.getY() + 1; this.z = vehicle.getZ();
            // Normalise each vehicle's speed to its own top speed.
            float speed = ship ? Math.abs(((ShipEntity) vehicle).shownSpeed) / 0.6F
                               : ((SeaDroneEntity) vehicle).speed / 1.3F;
            // Ship speed uses its absolute value, so reverse counts like forward, while a negative
            // drone speed clamps to 0; anything past top speed, such as a drone at 2.0 giving
            // 1.54, clamps to 1.
            speed = Mth.clamp(speed, 0F, 1F);
            // For example a ship at shownSpeed -0.3 normalises to 0.5, giving volume 1.6 and pitch
            // 0.575; a drone at its top speed of 1.3 gets volume 2.0 and pitch 1.4.
            this.volume = ship ? 0.8F + 1.6F * speed : 0.3F + 1.7F * speed;
            this.pitch = ship ? 0.45F + 0.25F * speed : 0.8F + 0.6F * speed;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    /**
     * Lazily built tube mesh, shared by block and item rendering and nulled, along with hatch, by
     * the renderer registration listener.
     */
    private static Mesh tube;
    private static Mesh hatch;

    /**
     * Draws the casing, then the hatch swung about its hinge; open runs from 0, closed, to 1,
     * turned 105 degrees, so the item's 0.4 gives 42 degrees. Callers set placement and scale
     * first.
     */
    static void draw(final float open, final PoseStack pose, final MultiBufferSource buffers, final int light) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(VehicleTex.TEXTURE));
        tube().render(pose.last(), vc, light, OV, -1);
        pose.pushPose();
        // 2.15 is the bore axis height of 1.15 plus the hatch radius of 1, just past the opening
        // that ends at 0.45; with the hatch mesh built one unit below its origin, the hatch swings
        // on its top rim.
        pose.translate(0, 2.15F, 0.47F);
        pose.mulPose(Axis.XP.rotationDegrees(-open * 105F));
        hatch().render(pose.last(), vc, light, OV, -1);
        pose.popPose();
    }

    private static Mesh tube() {
        if (tube == null) {
            final MeshBuilder b = new MeshBuilder(1); // model space is blocks
            // Lifting the bore axis to 1.15 and turning the local axis onto Z lays the casing
            // along Z from -7.5 to 0.45, the same axis the feet below are spread along.
            final Matrix4f cylinder = new Matrix4f().translate(0, 1.15F, 0).rotateX((float) Math.PI / 2);
            b.transform(cylinder);
            b.latheLocal(new Profile().at(-7.5F, 0).at(-7.5F, 0.9F).dome(0.6F, 4), 20, VehicleTex.STEEL);
            b.cylinder(-7.5F, 0.4F, 1.10F, 24, VehicleTex.STEEL, false);
            for (final float rib : new float[]{-6.5F, -4.5F, -2.5F, -0.5F}) // reinforcing ribs along the casing
                b.cylinder(rib, rib + 0.15F, 1.17F, 24, VehicleTex.RU_DARK, false);
            b.cylinder(0.4F, 0.45F, 0.92F, 24, VehicleTex.TUBE, false); // the opening
            b.transform(null);
            // Support feet.
            for (final float leg : new float[]{-6.0F, -1.5F})
                b.aabb(-1.0F, 0, leg - 0.3F, 1.0F, 0.5F, leg + 0.3F, VehicleTex.RU_DARK);
            tube = b.build();
        }
        return tube;
    }

    private static Mesh hatch() {
        if (hatch == null) {
            final MeshBuilder b = new MeshBuilder(1);
            final Matrix4f hinge = new Matrix4f().translate(0, -1, 0)
                    .rotateX((float) Math.PI / 2);
            b.transform(hinge);
            b.cylinder(0, 0.12F, 1.0F, 24, VehicleTex.RU_DARK, false);
            b.transform(null);
            hatch = b.build();
        }
        return hatch;
    }

    /** Item renderer for the tube: the block model with the hatch partly open. */
    static class Items extends BlockEntityWithoutLevelRenderer {
        Items() { super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels()); }

        @Override
        public void renderByItem(final ItemStack stack, final ItemDisplayContext ctx, final PoseStack pose, final MultiBufferSource buffers, final int light, final int overlay) {
            pose.pushPose();
            // The offset is applied before the scale, so it is in item units; at 0.12 the 7.95
            // unit casing shrinks to about 0.95.
            pose.translate(0.5, 0.25, 0.75);
            pose.scale(0.12F, 0.12F, 0.12F);
            draw(0.4F, pose, buffers, light);
            pose.popPose();
        }
    }

    public static class TubeRenderer implements BlockEntityRenderer<PoseidonTubeBlockEntity> {
        public TubeRenderer(final BlockEntityRendererProvider.Context ctx) { }

        @Override
        public void render(final PoseidonTubeBlockEntity tube, final float partial, final PoseStack pose,
                           final MultiBufferSource buffers, final int light, final int overlay) {
            Direction facing = tube.getBlockState().getValue(PoseidonTubeBlock.FACING);
            pose.pushPose();
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(MlrsKind.heading(facing.getStepX(), facing.getStepZ())));
            // At 0.75 the casing is about 6 blocks long and reaches into neighbouring blocks, so
            // the render box below is widened and off-screen rendering is kept.
            pose.scale(0.75F, 0.75F, 0.75F);
            draw(Mth.lerp(partial, tube.hatchO, tube.hatch), pose, buffers, light);
            pose.popPose();
        }

        @Override
        public boolean shouldRenderOffScreen(final PoseidonTubeBlockEntity blockEntity) {
            return true; // the model extends into neighbouring blocks
        }

        @Override
        public AABB getRenderBoundingBox(final PoseidonTubeBlockEntity tube) {
            // The box grows 7 blocks each way horizontally and 2 vertically, enough for the
            // roughly 6 block casing in any facing.
            return new AABB(tube.getBlockPos()).inflate(7.0, 2.0, 7.0);
        }
    }
}
