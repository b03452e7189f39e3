/*
 * Declares every game object of the radiation subsystem as a static deferred entry under the
 * "advancedwar" namespace. register(bus) attaches all eight deferred registers to the mod bus, and
 * their suppliers run only during registration. Several suppliers read other entries: the FVU item
 * and block entity type call FVU.get(), the armour items take the OZK holder, and the tab calls
 * the item entries. Those reads resolve lazily instead of at class load.
 */
package com.talvitia.advancedwar.rad;

import com.talvitia.advancedwar.AdvancedWar;
import com.talvitia.advancedwar.defense.drone.DroneItems;
import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The radiation subsystem's registries: gear, dosimeter, iodide, FVU block, dose attachment,
 * sounds and the CBRN creative tab.
 */
public final class RadRegistry {
    private RadRegistry() {
    }

    /**
     * Each of these registers must also be passed to register(bus) below, otherwise its entries
     * never reach the game registries.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("advancedwar");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("advancedwar");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "advancedwar");
    public static final DeferredRegister<ArmorMaterial> ARMOR =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "advancedwar");
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "advancedwar");
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "advancedwar");
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "advancedwar");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "advancedwar");

    /**
     * This is only a key. Radiation.sickness resolves the damage type from the world's registry
     * with getHolderOrThrow, which throws when no damage type with this id is loaded.
     */
    public static final ResourceKey<DamageType> RADIATION = ResourceKey.create(
            Registries.DAMAGE_TYPE, AdvancedWar.id("radiation"));

    /** Accumulated dose in sieverts, stored per player. */
    public static final Supplier<AttachmentType<Float>> DOSE = ATTACHMENTS.register("dose",
            () -> AttachmentType.<Float>builder(() -> 0f).serialize(Codec.FLOAT).build());

    /** Potassium iodide effect; {@link Radiation#protection} reads it. */
    public static final DeferredHolder<MobEffect, MobEffect> IODINE =
            EFFECTS.register("iodine", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xC9B24A) {});

    /** Armour material shared by the gas mask and the OZK suit pieces. */
    public static final Holder<ArmorMaterial> OZK = ARMOR.register("ozk", () -> {
        // Armour points per slot are helmet 1, chestplate 2, leggings 2 and boots 1, so a full
        // worn set gives 6. The BODY entry covers the body slot used by animal armour.
        EnumMap<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.BOOTS, 1);
        defense.put(ArmorItem.Type.LEGGINGS, 2);
        defense.put(ArmorItem.Type.CHESTPLATE, 2);
        defense.put(ArmorItem.Type.HELMET, 1);
        defense.put(ArmorItem.Type.BODY, 2);
        // The arguments are the defence map, enchantability 6, the leather equip sound, leather as
        // the repair ingredient, one texture layer with id "ozk", and zero toughness and knockback
        // resistance.
        return new ArmorMaterial(
                defense,
                6,
                SoundEvents.ARMOR_EQUIP_LEATHER,
                () -> Ingredient.of(Items.LEATHER),
                List.of(new ArmorMaterial.Layer(AdvancedWar.id("ozk"))),
                0f, 0f);
    });

    /**
     * getDurability(12) multiplies the slot's base durability by 12, which gives 132 for the
     * helmet, 192 for the cape, 180 for the stockings and 156 for the boots. Radiation.protection
     * checks for these exact items, so swapping an item here changes the shielding as well as the
     * armour.
     */
    public static final DeferredItem<ArmorItem> GAS_MASK = ITEMS.register("gas_mask",
            () -> new ArmorItem(OZK, ArmorItem.Type.HELMET, new Item.Properties()
                    .durability(ArmorItem.Type.HELMET.getDurability(12))));
    public static final DeferredItem<ArmorItem> OZK_CAPE = ITEMS.register("ozk_cape",
            () -> new ArmorItem(OZK, ArmorItem.Type.CHESTPLATE, new Item.Properties()
                    .durability(ArmorItem.Type.CHESTPLATE.getDurability(12))));
    public static final DeferredItem<ArmorItem> OZK_STOCKINGS = ITEMS.register("ozk_stockings",
            () -> new ArmorItem(OZK, ArmorItem.Type.LEGGINGS, new Item.Properties()
                    .durability(ArmorItem.Type.LEGGINGS.getDurability(12))));
    public static final DeferredItem<ArmorItem> OZK_BOOTS = ITEMS.register("ozk_boots",
            () -> new ArmorItem(OZK, ArmorItem.Type.BOOTS, new Item.Properties()
                    .durability(ArmorItem.Type.BOOTS.getDurability(12))));

    /**
     * Only one dosimeter fits in a stack. Radiation.tick sends readouts to any player holding a
     * DosimeterItem in either hand.
     */
    public static final DeferredItem<DosimeterItem> DOSIMETER = ITEMS.register("dosimeter",
            () -> new DosimeterItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<IodideItem> IODIDE = ITEMS.register("potassium_iodide",
            () -> new IodideItem(new Item.Properties().stacksTo(16)));

    /**
     * Hardness is 4 and blast resistance is 30. requiresCorrectToolForDrops makes drops depend on
     * the harvesting tool.
     */
    public static final DeferredBlock<FvuBlock> FVU = BLOCKS.register("filter_ventilation",
            () -> new FvuBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .sound(SoundType.METAL)
                    .strength(4f, 30f)
                    .requiresCorrectToolForDrops()));
    /**
     * The item shares the block's registry name and calls FVU.get() inside its supplier, so the
     * block must already be registered when items are created.
     */
    public static final DeferredItem<BlockItem> FVU_ITEM = ITEMS.register("filter_ventilation",
            () -> new DroneItems.DescribedBlock(FVU.get(), new Item.Properties(), "filter_ventilation"));

    /**
     * The type is valid only for the FVU block. Passing null to build means no data-fixer type is
     * attached.
     */
    public static final Supplier<BlockEntityType<FvuBlockEntity>> FVU_BE = BLOCK_ENTITIES.register("filter_ventilation",
            () -> BlockEntityType.Builder.of(FvuBlockEntity::new, FVU.get()).build(null));

    /** Geiger counter click. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_GEIGER = SOUNDS.register("geiger",
            () -> SoundEvent.createVariableRangeEvent(AdvancedWar.id("geiger")));
    /** FVU hum, played by a powered FVU. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SND_FVU = SOUNDS.register("fvu_hum",
            () -> SoundEvent.createVariableRangeEvent(AdvancedWar.id("fvu_hum")));

    /**
     * The tab is placed after the "recon" tab. Its icon is built lazily from the dosimeter, and
     * the items are listed in the order they are accepted below.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("cbrn",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.advancedwar.cbrn"))
                    .withTabsBefore(AdvancedWar.id("recon"))
                    .icon(() -> DOSIMETER.get().getDefaultInstance())
                    .displayItems((params, out) -> {
                        out.accept(DOSIMETER.get());
                        out.accept(GAS_MASK.get());
                        out.accept(OZK_CAPE.get());
                        out.accept(OZK_STOCKINGS.get());
                        out.accept(OZK_BOOTS.get());
                        out.accept(IODIDE.get());
                        out.accept(FVU_ITEM.get());
                    }).build());

    /** Registers all deferred registers on the mod bus; called from {@link RadModule#init(net.neoforged.bus.api.IEventBus)}. */
    public static void register(IEventBus bus) {
        // Each of the eight static registers is attached here once, so a new deferred register
        // also needs a line here.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ARMOR.register(bus);
        EFFECTS.register(bus);
        ATTACHMENTS.register(bus);
        SOUNDS.register(bus);
        TABS.register(bus);
    }
}
