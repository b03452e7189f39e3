/*
 * Declares every block, block entity, entity type, item, sound and creative tab of the recon
 * content and hands them to NeoForge through six deferred registers, all in the "advancedwar"
 * namespace. Each static holder only stores a supplier, and the object is built when the game's
 * registry events run. For that to happen, register(IEventBus) must attach every register to the
 * mod event bus during mod construction. Holders that depend on others, such as the catapult item
 * and block entity type, call get() on their dependency only inside their supplier, never at class
 * load.
 */
package com.talvitia.advancedwar.recon;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.drone.DroneItems;
import com.talvitia.advancedwar.registry.ModRegistry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registry objects for the recon tablet, the Orlan-10, and the Mavic. */
public final class ReconRegistry {

  private ReconRegistry() {
  }

  /**
   * Each register gathers the entries declared below it and stays inert until register(IEventBus)
   * attaches it to the bus.
   */
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("advancedwar");
  public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("advancedwar");
  public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
      Registries.BLOCK_ENTITY_TYPE, "advancedwar");
  /**
   * Strength 3.0 is mining hardness and 6.0 is blast resistance. noOcclusion stops the block from
   * hiding neighbouring faces. requiresCorrectToolForDrops means breaking it without a suitable
   * tool drops nothing.
   */
  public static final DeferredBlock<OrlanCatapultBlock> CATAPULT = BLOCKS.register(
      "orlan_catapult",
      () -> new OrlanCatapultBlock(
          BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN).sound(SoundType.METAL)
              .strength(3.0F, 6.0F).noOcclusion().requiresCorrectToolForDrops()));
  /**
   * Shares the "orlan_catapult" key with the block. CATAPULT.get() runs inside the supplier, so
   * the block already exists when the item is built.
   */
  public static final DeferredItem<BlockItem> CATAPULT_ITEM = ITEMS.register(
      "orlan_catapult",
      () -> new DroneItems.DescribedBlock(CATAPULT.get(), new Item.Properties(), "orlan_catapult"));
  /**
   * The block entity type is valid only on the catapult block, and the builder builds it with no
   * data-fixer type.
   */
  public static final Supplier<BlockEntityType<OrlanCatapultBlockEntity>> CATAPULT_BE = BLOCK_ENTITIES.register(
      "orlan_catapult",
      () -> BlockEntityType.Builder.of(OrlanCatapultBlockEntity::new, CATAPULT.get()).build(null));
  /**
   * The entity types below are registered here. clientTrackingRange is in chunks, and
   * updateInterval(1) sends position updates every tick.
   */
  public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
      Registries.ENTITY_TYPE, "advancedwar");
  public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(
      Registries.SOUND_EVENT, "advancedwar");
  public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(
      Registries.CREATIVE_MODE_TAB, "advancedwar");

  // ---- Entities ---------------------------------------------------------------------------

  public static final DeferredHolder<EntityType<?>, EntityType<OrlanEntity>> ORLAN = ENTITIES.register(
      "orlan10",
      () -> EntityType.Builder.of(OrlanEntity::new, MobCategory.MISC)
          .sized(2.4F, 0.5F).clientTrackingRange(24).updateInterval(1).fireImmune()
          .build("orlan10"));

  /**
   * eyeHeight(0) puts the eye at the entity's base, which matters because MavicClient makes this
   * entity the camera while flying.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<MavicEntity>> MAVIC = ENTITIES.register(
      "mavic",
      () -> EntityType.Builder.of(MavicEntity::new, MobCategory.MISC)
          .sized(0.40F, 0.15F).eyeHeight(0.0F).clientTrackingRange(16).updateInterval(1)
          .build("mavic"));

  // Small short-ranged munition.
  public static final DeferredHolder<EntityType<?>, EntityType<VogEntity>> VOG = ENTITIES.register(
      "vog",
      () -> EntityType.Builder.<VogEntity>of(VogEntity::new, MobCategory.MISC)
          .sized(0.15F, 0.15F).clientTrackingRange(8).updateInterval(1)
          .build("vog"));

  // ---- Items ------------------------------------------------------------------------------

  public static final DeferredItem<TabletItem> TABLET = ITEMS.register(
      "tablet", () -> new TabletItem(new Item.Properties().stacksTo(1)));

  /**
   * All three Orlan items use one class. This one uses the constructor without a byte, and the two
   * below pass 1 and 2.
   */
  public static final DeferredItem<ReconItems.Orlan> ORLAN_ITEM = ITEMS.register(
      "orlan10",
      () -> new ReconItems.Orlan(new Item.Properties().stacksTo(1)));

  /**
   * Item variant built with byte 1, registered as "orlan10_relay".
   */
  public static final DeferredItem<ReconItems.Orlan> ORLAN_RELAY_ITEM = ITEMS.register(
      "orlan10_relay",
      () -> new ReconItems.Orlan(new Item.Properties().stacksTo(1), (byte) 1));

  /**
   * Item variant built with byte 2, registered as "orlan10_ew".
   */
  public static final DeferredItem<ReconItems.Orlan> ORLAN_EW_ITEM = ITEMS.register(
      "orlan10_ew",
      () -> new ReconItems.Orlan(new Item.Properties().stacksTo(1), (byte) 2));

  public static final DeferredItem<ReconItems.Mavic> MAVIC_ITEM = ITEMS.register(
      "mavic",
      () -> new ReconItems.Mavic(new Item.Properties().stacksTo(1)));

  /**
   * Stacks to 16, where the other recon items stack to 1.
   */
  public static final DeferredItem<DroneItems.Described> VOG_ITEM = ITEMS.register(
      "vog17",
      () -> new DroneItems.Described(new Item.Properties().stacksTo(16), "vog17"));

  // ---- Sounds ----------------------------------------------------------------------------

  public static final DeferredHolder<SoundEvent, SoundEvent> SND_ORLAN = sound("orlan_engine");
  /**
   * Both sound holders go through sound(), so each registry key matches the sound id.
   */
  public static final DeferredHolder<SoundEvent, SoundEvent> SND_MAVIC = sound("mavic_hum");

  /**
   * Registers a variable-range sound event under the given name and builds its id with
   * AdvancedWar.id from the same name.
   */
  private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
    return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(AdvancedWar.id(name)));
  }

  // ---- Creative tab -----------------------------------------------------------------------

  public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register(
      "recon",
      () -> CreativeModeTab.builder()
          .title(Component.translatable("itemGroup.advancedwar.recon"))
          .withTabsBefore(AdvancedWar.id("artillery"))
          .icon(() -> TABLET.get().getDefaultInstance())
          .displayItems((params, output) -> {
            // The tab lists items in the order they are accepted here.
            output.accept(ReconRegistry.TABLET.get());
            output.accept(ReconRegistry.ORLAN_ITEM.get());
            output.accept(ReconRegistry.ORLAN_RELAY_ITEM.get());
            output.accept(ReconRegistry.ORLAN_EW_ITEM.get());
            output.accept(ReconRegistry.CATAPULT_ITEM.get());
            output.accept(ReconRegistry.MAVIC_ITEM.get());
            output.accept(ReconRegistry.VOG_ITEM.get());
            // Taken from ModRegistry rather than this class, so the tab also depends on that
            // registry having run.
            output.accept(ModRegistry.DESIGNATOR.get());
          })
          .build());

  /**
   * Must run once, during mod construction, before the registry events fire, or none of the
   * holders above will ever resolve.
   */
  public static void register(IEventBus bus) {
    BLOCKS.register(bus);
    BLOCK_ENTITIES.register(bus);
    ITEMS.register(bus);
    ENTITIES.register(bus);
    SOUNDS.register(bus);
    TABS.register(bus);
  }
}
