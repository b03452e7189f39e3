/*
 * Client-side drawing and engine sound for the three aircraft types. One entity renderer class
 * serves all three aircraft, a block-entity renderer draws the airfield stand, and one shared item
 * renderer draws the three airfield items. All three call draw, which picks the body, the optional
 * gear and the pylon table for the airframe, then hangs payload stacks on the pylons. Engine is a
 * looping sound that follows one aircraft and sets its pitch and volume from the aircraft's phase
 * on every tick. Per-airframe textures are built from the airframe id and cached.
 */
package com.talvitia.advancedwar.aviation.client;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.artillery.MlrsKind;
import com.talvitia.advancedwar.aviation.AircraftEntity;
import com.talvitia.advancedwar.aviation.AirfieldBlock;
import com.talvitia.advancedwar.aviation.AirfieldBlockEntity;
import com.talvitia.advancedwar.aviation.Airframe;
import com.talvitia.advancedwar.aviation.AviationRegistry;
import com.talvitia.advancedwar.client.render.MissileRenderer;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

public final class AviationClient {

	private AviationClient() {}

	/**
	 * Fixed atlas path; texture(a) below builds its own paths from the airframe id and does not
	 * read this.
	 */
	public static final ResourceLocation TEXTURE =
			AdvancedWar.id("textures/entity/missile/su34.png"); // the Su-34 atlas

	/**
	 * EnumMap keyed by airframe, filled lazily by texture on first lookup.
	 */
	private static final Map<Airframe, ResourceLocation> TEXTURES
			= new EnumMap<>(Airframe.class);

	/** Per-airframe atlas, cached. */
	static ResourceLocation texture(Airframe a) {
		// Path is textures/entity/missile/ plus the airframe id plus .png in the mod namespace,
		// built once per airframe and reused.
		return TEXTURES.computeIfAbsent(a,
				f -> AdvancedWar.id("textures/entity/missile/" + f.id + ".png"));
	}

	private static final int OV = OverlayTexture.NO_OVERLAY;

	/**
	 * Registers the UAV and helicopter client parts first, then the listeners for this file's
	 * renderers and item extension.
	 */
	public static void init(IEventBus modBus) {
		UavClient.init(modBus);
		HeliClient.init(modBus);
		modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
			e.registerEntityRenderer(AviationRegistry.SU34.get(), Renderer::new);
			e.registerEntityRenderer(AviationRegistry.TU22M3.get(), Renderer::new);
			e.registerEntityRenderer(AviationRegistry.B52.get(), Renderer::new);
			// The stand renderer draws whichever airframe the block entity reports.
			e.registerBlockEntityRenderer(AviationRegistry.AIRFIELD_BE.get(), StandRenderer::new);
			// Drop the cached models so they are rebuilt.
			Su34Model.clear();
			BomberModels.clear();
		});
		modBus.addListener((RegisterClientExtensionsEvent e) -> e.registerItem(new IClientItemExtensions() {
			@Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				// Created on first request and then shared by all three airfield items.
				if (items == null) items = new Items();
				return items;
			}
		}, AviationRegistry.AIRFIELD_ITEM.get(), AviationRegistry.TU22M3_AIRFIELD_ITEM.get(),
				AviationRegistry.B52_AIRFIELD_ITEM.get()));
	}

	private static Items items;

	/** Height the model drops by (less 0.8) when the gear is up. */
	static float axis(Airframe a) {
		// The switch lists each airframe with no default, so a new Airframe constant needs a case
		// here before this compiles. Example: TU22M3 with gear up is shifted by -2.9 + 0.8 = -2.1.
		return switch (a) {
			case SU34    -> 2.2f;
			case TU22M3  -> 2.9f;
			case B52     -> 3.4f;
		};
	}

	public static void engine(AircraftEntity a) {
		Minecraft.getInstance().getSoundManager().play(new Engine(a));
	}

	/** Looping jet sound that follows one aircraft. */
	static class Engine extends AbstractTickableSoundInstance {
		private final AircraftEntity a;

		Engine(AircraftEntity a) {
			super(ModRegistry.SND_JET.get(),
					SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
			this.a = a;
			this.looping = true;
			this.delay = 0;
			this.volume = 8f;
			this.pitch = 0.8f;
			this.x = a.getX(); this.y = a.getY(); this.z = a.getZ();
		}

		@Override
		public void tick() {
			// Stopping once the aircraft is removed ends the loop; otherwise the sound keeps
			// playing at the last position.
			if (a.isRemoved()) { stop(); return; }
			x = a.getX(); y = a.getY(); z = a.getZ();
			int ph = a.phase();
			// Base pitch per airframe: 0.62 for B52, 0.72 for TU22M3, 0.85 otherwise.
			float base = a.airframe() == Airframe.B52 ? 0.62f
					: a.airframe() == Airframe.TU22M3 ? 0.72f
					: 0.85f;
			// Phases 0 and 1 add 0.2 to the base, so a TU22M3 gives 0.92; phase 6 sets 0.6 for
			// every airframe. Volume is 5 in phase 5, otherwise 8 for SU34 and 11 for the bombers.
			pitch = (ph == 0 || ph == 1) ? base + 0.2f
					: (ph == 6) ? 0.6f : base;
			volume = ph == 5 ? 5f
					: a.airframe() == Airframe.SU34 ? 8f
					: 11f;
		}
	}

	// ---- airframe ---------------------------------------------------

	/**
	 * The airframe, its gear when extended, and one store stack on each of the first
	 * {@code count} pylons.
	 */
	static void draw(boolean extended, MissileType payload, int count, PoseStack pose,
			MultiBufferSource buffers, int light) {
		// Overload that always draws the SU34.
		draw(Airframe.SU34, extended, payload, count, pose, buffers, light);
	}

	static void draw(Airframe a, boolean extended, MissileType payload, int count,
			PoseStack pose, MultiBufferSource buffers, int light) {
		float[][] pylons;
		// The body and gear share one cutout, no-cull buffer bound to the airframe's atlas; the
		// stores are drawn through MissileRenderer with the full buffer source.
		var vc = buffers.getBuffer(RenderType.entityCutoutNoCull(texture(a)));
		switch (a) {
			// The default branch covers SU34 and any airframe not listed below.
			default -> {
				Su34Model.body().render(pose.last(), vc, light, OV, 0xffffffff);
				if (extended) Su34Model.gear().render(pose.last(), vc, light, OV, 0xffffffff);
				pylons = Su34Model.PYLONS;
			}
			case TU22M3 -> {
				BomberModels.tu22m3().render(pose.last(), vc, light, OV, 0xffffffff);
				if (extended) BomberModels.tu22m3Gear().render(pose.last(), vc, light, OV, 0xffffffff);
				pylons = BomberModels.TU_PYLONS;
			}
			case B52 -> {
				BomberModels.b52().render(pose.last(), vc, light, OV, 0xffffffff);
				if (extended) BomberModels.b52Gear().render(pose.last(), vc, light, OV, 0xffffffff);
				pylons = BomberModels.B52_PYLONS;
			}
		}
		// count is clamped to the number of pylons, and a count of 0 or less draws no stores, as
		// the stand and item renderers use.
		for (int i = 0; i < Math.min(count, pylons.length); i++) {
			var h = pylons[i];
			pose.pushPose();
			// Each pylon row gives x, y and z offsets; the store is lowered by half its diameter
			// so it hangs below the hardpoint and is not centred on it.
			pose.translate(h[0], h[1] - payload.diameter / 2f, h[2]);
			// Turn the stack to hang along the airframe.
			pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(90f));
			pose.translate(0, -payload.length / 2f, 0); // recentre after the rotation
			MissileRenderer.renderStack(pose, buffers, light, payload, 0, false, 0f);
			pose.popPose();
		}
	}

	// ---- airframe renderer ------------------------------------------

	public static class Renderer extends EntityRenderer<AircraftEntity> {
		/**
		 * Shadow radius 0 turns off the entity's ground shadow.
		 */
		public Renderer(EntityRendererProvider.Context ctx) { super(ctx); shadowRadius = 0; }

		@Override
		public void render(AircraftEntity a, float yaw, float partial, PoseStack pose,
				MultiBufferSource buffers, int light) {
			int ph = a.phase();
			final var airframe = a.airframe();

			pose.pushPose();
			// Yaw, then negated pitch, then bank, each interpolated by partial between the
			// previous and current tick; each rotation acts in the frame already turned by the
			// earlier ones, so the order matters.
			pose.mulPose(Axis.YP.rotationDegrees(Mth.rotLerp(partial, a.yRotO, a.getYRot())));
			pose.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partial, a.xRotO, a.getXRot())));
			pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partial, a.bankO, a.bank)));
			pose.scale(airframe.scale, airframe.scale, airframe.scale);
			// Gear is drawn only in phases 0 and 5; the same test chooses whether the model is
			// lowered.
			boolean extended = ph == 0 || ph == 5; // gear down in phases 0 and 5
			// The shift comes after the scale, so it is in scaled model units: for a B52 with gear
			// up, -3.4 + 0.8 = -2.6.
			if (!extended) pose.translate(0, -axis(airframe) + 0.8f, 0); // gear up: lower the model

			// Airframe and stores in one call.
			AviationClient.draw(airframe, extended, a.bombType(), a.bombs(), pose, buffers, light);
			pose.popPose();
			// Pose is popped first so the base renderer gets the untransformed stack for its own
			// default drawing.
			super.render(a, yaw, partial, pose, buffers, light);
		}

		@Override
		public ResourceLocation getTextureLocation(AircraftEntity a) {
			return texture(a.airframe());
		}
	}

	// ---- item -------------------------------------------------------

	/** Item renderer for the airfield items: a scaled-down airframe with gear down. */
	static class Items extends BlockEntityWithoutLevelRenderer {
		Items() {
			super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
					Minecraft.getInstance().getEntityModels());
		}

		@Override
		public void renderByItem(ItemStack stack, ItemDisplayContext ctx,
				PoseStack pose, MultiBufferSource buffers, int light, int o) {
			// The item picks the airframe; any other stack, including the base airfield item,
			// shows the SU34.
			var airframe = stack.is(AviationRegistry.TU22M3_AIRFIELD_ITEM.get()) ? Airframe.TU22M3
					: stack.is(AviationRegistry.B52_AIRFIELD_ITEM.get())       ? Airframe.B52
					: Airframe.SU34;
			pose.pushPose();
			// Centres the model in the item's unit cube, slightly raised.
			pose.translate(0.5, 0.2, 0.5);
			// Smaller scale for larger airframes so each fits the item slot: 1/22, 1/40 and 1/52.
			float s = airframe == Airframe.SU34 ? 1f / 22f
					: airframe == Airframe.TU22M3 ? 1f / 40f
					: 1f / 52f;
			pose.scale(s, s, s);
			// Gear is always down; only the SU34 gets stores (four FAB500), while the bombers pass
			// count 0, so no stores are drawn for them.
			AviationClient.draw(airframe, true, airframe == Airframe.B52
					? MissileTypes.MK82
					: MissileTypes.FAB500,
					airframe == Airframe.SU34 ? 4 : 0, pose, buffers, light);
			pose.popPose();
		}
	}

	// ---- stand ------------------------------------------------------

	public static class StandRenderer implements BlockEntityRenderer<AirfieldBlockEntity> {
		public StandRenderer(BlockEntityRendererProvider.Context ctx) {}

		/**
		 * Drawn even when the block is off screen, because the airframe reaches far past its
		 * block.
		 */
		@Override
		public boolean shouldRenderOffScreen(AirfieldBlockEntity b) { return true; }

		/**
		 * Stands stay visible up to 192 blocks away.
		 */
		@Override
		public int getViewDistance() { return 192; }

		@Override
		public void render(AirfieldBlockEntity be, float partial, PoseStack pose,
				MultiBufferSource buffers, int light, int overlay) {
			// home() false means no aircraft is drawn at all while the aircraft is away.
			if (!be.home()) return; // aircraft away — nothing on the stand
			var facing = be.getBlockState().getValue(AirfieldBlock.FACING);
			MissileType payload = be.bombType();
			var airframe = be.airframe();
			pose.pushPose();
			// Centres on the block, raised by 0.125.
			pose.translate(0.5, 0.125, 0.5);
			// The model turns to match the block's FACING, through the heading derived from its x
			// and z steps.
			pose.mulPose(Axis.YP.rotationDegrees(
					MlrsKind.heading(facing.getStepX(), facing.getStepZ())));
			pose.scale(airframe.scale, airframe.scale, airframe.scale);
			// No payload loaded: draw no stores.
			AviationClient.draw(airframe, true,
					payload == null ? MissileTypes.FAB500 : payload,
					payload == null ? 0 : be.bombs(), pose, buffers, light);
			pose.popPose();
		}

		@Override
		public AABB getRenderBoundingBox(AirfieldBlockEntity be) {
			// Wide enough for the whole airframe; the bombers need more room than the fighter.
			int r = be.airframe() == Airframe.SU34 ? 8 : 12;
			// For SU34 the one-block box grows by 8 on each side, to 17 by 17, and is extended 5
			// up, giving a height of 6; bombers use 12, giving 25 by 25.
			return new AABB(be.getBlockPos()).inflate(r, 0, r).expandTowards(0, 5, 0);
		}
	}

}
