/*
 * Declares the deferred registers for the advancedwar namespace and the entries they hold: the sea
 * drone and buyan_m entity types, their launcher items, the sea drone motor sound, and the
 * poseidon_tube block with its item and block-entity type. Each entry is built lazily by its
 * supplier when registration runs. register must attach all five registers to the mod event bus
 * before then, and NavalModule.init does this. Entity, item and sound ids are shared: the drone
 * entity and item are both sea_drone, and the ship entity and item are both buyan_m.
 */
package com.talvitia.advancedwar.naval;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.drone.DroneItems;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NavalRegistry {
	private NavalRegistry() {}

	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("advancedwar");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("advancedwar");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "advancedwar");
	public static final DeferredRegister<EntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.ENTITY_TYPE, "advancedwar");
	public static final DeferredRegister<SoundEvent> SOUNDS =
			DeferredRegister.create(Registries.SOUND_EVENT, "advancedwar");

	/**
	 * The drone has a 1 by 0.5 block hitbox with its eye at 0.55. Clients within 16 chunks track
	 * it, and it sends position updates every tick.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<SeaDroneEntity>> SEA_DRONE = ENTITIES.register("sea_drone",
			() -> EntityType.Builder.of(SeaDroneEntity::new, MobCategory.MISC)
					.sized(1.0F, 0.5F)
					.eyeHeight(0.55F)
					.clientTrackingRange(16)
					.updateInterval(1)
					.build("sea_drone"));

	/**
	 * The ship has a 4 by 3.2 block hitbox, is tracked to 24 chunks and sends updates every 2
	 * ticks. fireImmune keeps fire and lava from damaging it.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<ShipEntity>> SHIP = ENTITIES.register("buyan_m",
			() -> EntityType.Builder.of(ShipEntity::new, MobCategory.MISC)
					.sized(4.0F, 3.2F)
					.clientTrackingRange(24)
					.updateInterval(2)
					.fireImmune()
					.build("buyan_m"));

	/**
	 * Both launchers stack to 1, so the single consume in each use empties the player's hand.
	 */
	public static final DeferredItem<NavalItems.SeaDrone> SEA_DRONE_ITEM = ITEMS.register("sea_drone",
			() -> new NavalItems.SeaDrone(new Item.Properties().stacksTo(1)));
	public static final DeferredItem<NavalItems.Ship> SHIP_ITEM = ITEMS.register("buyan_m",
			() -> new NavalItems.Ship(new Item.Properties().stacksTo(1)));

	/** The sea drone's motor sound. */
	public static final DeferredHolder<SoundEvent, SoundEvent> SND_SEA_DRONE = SOUNDS.register("sea_drone_motor",
			() -> SoundEvent.createVariableRangeEvent(AdvancedWar.id("sea_drone_motor")));

	// ---- Poseidon tube ----
	public static final DeferredBlock<PoseidonTubeBlock> POSEIDON_TUBE = BLOCKS.register("poseidon_tube",
			() -> new PoseidonTubeBlock(BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_BLACK)
					.sound(SoundType.NETHERITE_BLOCK)
					.strength(8.0F, 1200.0F)
					.requiresCorrectToolForDrops()
					.noOcclusion()));
	/**
	 * The supplier calls POSEIDON_TUBE.get(), which works because blocks are registered before
	 * items.
	 */
	public static final DeferredItem<BlockItem> POSEIDON_TUBE_ITEM = ITEMS.register("poseidon_tube",
			() -> new DroneItems.DescribedBlock(POSEIDON_TUBE.get(), new Item.Properties().stacksTo(1), "poseidon_tube"));

	public static final Supplier<BlockEntityType<PoseidonTubeBlockEntity>> POSEIDON_TUBE_BE =
			BLOCK_ENTITIES.register("poseidon_tube", () -> BlockEntityType.Builder
					.of(PoseidonTubeBlockEntity::new, POSEIDON_TUBE.get()).build(null));

	public static void register(IEventBus bus) {
		BLOCKS.register(bus);
		ITEMS.register(bus);
		BLOCK_ENTITIES.register(bus);
		ENTITIES.register(bus);
		SOUNDS.register(bus);
	}
}
