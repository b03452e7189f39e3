/*
 * Registers the client side of the recon drones on the mod event bus. It adds entity renderers for
 * the Orlan, Mavic and VOG, a block entity renderer for the catapult, one shared item renderer for
 * five items and the MavicClient.HOME key mapping, and it starts the MavicClient and OrlanCam
 * listeners. Each renderer registration also empties the ReconModels mesh cache. sound() is called
 * per drone entity and starts a looping sound that follows that entity until it is removed.
 */
package com.talvitia.advancedwar.recon.client;

import com.talvitia.advancedwar.recon.MavicEntity;
import com.talvitia.advancedwar.recon.OrlanEntity;
import com.talvitia.advancedwar.recon.ReconRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

public final class ReconClient {
	private ReconClient() {}

	/**
	 * Created on the first getCustomRenderer call and then returned to every item that shares the
	 * extension.
	 */
	private static ReconRenderers.Items items;

	public static void init(IEventBus modBus) {
		modBus.addListener(ReconClient::renderers);
		modBus.addListener(ReconClient::itemExtensions);
		// Key mappings have to be registered through this event; the other two init calls add
		// their own listeners.
		modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(MavicClient.HOME));
		MavicClient.init();
		OrlanCam.init();
	}

	private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
		e.registerEntityRenderer((EntityType) ReconRegistry.ORLAN.get(), ReconRenderers.Orlan::new);
		e.registerEntityRenderer((EntityType) ReconRegistry.MAVIC.get(), ReconRenderers.Mavic::new);
		e.registerEntityRenderer((EntityType) ReconRegistry.VOG.get(), ReconRenderers.Vog::new);
		e.registerBlockEntityRenderer(ReconRegistry.CATAPULT_BE.get(), ReconRenderers.Catapult::new);
		// Drops all cached meshes, so each is rebuilt on its next request after the renderers are
		// registered again.
		ReconModels.clear();
	}

	private static void itemExtensions(RegisterClientExtensionsEvent e) {
		e.registerItem(new IClientItemExtensions() {
			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				if (items == null) items = new ReconRenderers.Items();
				return items;
			}
		}, (Item) ReconRegistry.ORLAN_ITEM.get(), (Item) ReconRegistry.ORLAN_RELAY_ITEM.get(),
				(Item) ReconRegistry.ORLAN_EW_ITEM.get(), (Item) ReconRegistry.MAVIC_ITEM.get(),
				(Item) ReconRegistry.CATAPULT_ITEM.get());
	}

	/** Looping flight noise for a drone entity: louder Orlan sound, quieter Mavic
	 *  sound whose pitch follows its speed. Self-stops on removal. */
	public static void sound(Entity entity) {
		// Any entity that is not an OrlanEntity gets the Mavic sound.
		SoundEvent ev = entity instanceof OrlanEntity
				? (SoundEvent) ReconRegistry.SND_ORLAN.get() : (SoundEvent) ReconRegistry.SND_MAVIC.get();
		Minecraft.getInstance().getSoundManager().play(
				new AbstractTickableSoundInstance(
						ev, SoundSource.NEUTRAL, RandomSource.create()) {
					{
						looping = true;
						delay = 0;
						volume = entity instanceof OrlanEntity ? 2.2f : 0.7f;
						// The base pitch varies from 0.95 to 1.05, so drones playing at the same
						// time do not sound identical.
						pitch = 0.95f + entity.getRandom().nextFloat() * 0.1f;
						x = entity.getX(); y = entity.getY(); z = entity.getZ();
					}

					// The instance may start even while it is silent, so a drone spawned out of
					// earshot still gets its loop.
					@Override
					public boolean canStartSilent() { return true; }

					@Override
					public void tick() {
						// Stopping on removal is the only way the looping sound ends.
						if (entity.isRemoved()) { stop(); return; }
						x = entity.getX(); y = entity.getY(); z = entity.getZ();
						if (entity instanceof MavicEntity m) {
							// Pitch rises with speed: a hovering Mavic plays at 0.9, while one
							// moving at 0.4 blocks per tick plays at 0.9 + 0.2 = 1.1. This
							// replaces the random base pitch.
							pitch = 0.9f + (float) m.getDeltaMovement().length() * 0.5f;
						}
					}
				});
	}
}
