// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A count of an item plus the data components set on it (the items of the stand-in carry no
 * default components, so the stack's map is its whole patch).
 */
public final class ItemStack {
    /** Encodes/decodes the components as a map "ns:id" -> value (transient components are skipped). */
    private static final Codec<Map<DataComponentType<?>, Object>> PATCH_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encode(Map<DataComponentType<?>, Object> patch, DynamicOps<T> ops, T prefix) {
            List<Pair<T, T>> out = new ArrayList<>();
            for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
                DataComponentType<?> type = e.getKey();
                Codec codec = type.codec();
                // A component type without a persistent codec is left out of the saved map. The
                // map holds only additions, so no removed-component entries are ever written, as
                // vanilla's patch can write them.
                if (codec == null) continue;
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null) return DataResult.error(() -> "Unregistered component: " + type);
                DataResult<T> value = codec.encodeStart(ops, e.getValue());
                if (value.error().isPresent()) return value;
                out.add(Pair.of(ops.createString(id.toString()), value.getOrThrow()));
            }
            return DataResult.success(ops.createMap(out.stream()));
        }

        @Override
        public <T> DataResult<Pair<Map<DataComponentType<?>, Object>, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<MapLike<T>> map = ops.getMap(input);
            if (map.error().isPresent()) return DataResult.error(() -> "Not a component map: " + input);
            Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();
            for (Pair<T, T> entry : map.getOrThrow().entries().toList()) {
                ResourceLocation id = ResourceLocation.parse(ops.getStringValue(entry.getFirst()).getOrThrow());
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                if (type == null) return DataResult.error(() -> "No component with type: " + id);
                Codec<?> codec = type.codec();
                if (codec == null) return DataResult.error(() -> "Component is not persistent: " + id);
                DataResult<?> value = codec.parse(ops, entry.getSecond());
                if (value.error().isPresent()) return DataResult.error(() -> "Bad value for " + id + ": " + value);
                patch.put(type, value.getOrThrow());
            }
            return DataResult.success(Pair.of(patch, ops.empty()));
        }
    };

    /**
     * Any int is accepted as the count here, and the id may be air. Vanilla limits the count to 1
     * through 99 and rejects air.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            PATCH_CODEC.optionalFieldOf("components", Map.of()).forGetter(s -> s.patch)
    ).apply(i, ItemStack::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            // Items and component types travel here as resource locations, and the patch has no
            // removed entries. Vanilla sends numeric registry ids and a removed list, so these
            // bytes do not match its wire format.
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            Item item = BuiltInRegistries.ITEM.get(buf.readResourceLocation());
            Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();
            int size = buf.readVarInt();
            for (int n = 0; n < size; n++) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(buf.readResourceLocation());
                StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = type.streamCodec();
                patch.put(type, codec.decode(buf));
            }
            return new ItemStack(item, count, patch);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.getCount());
            buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            buf.writeVarInt(stack.patch.size());
            for (Map.Entry<DataComponentType<?>, Object> e : stack.patch.entrySet()) {
                buf.writeResourceLocation(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()));
                ((StreamCodec) e.getKey().streamCodec()).encode(buf, e.getValue());
            }
        }
    };

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new LinkedHashMap<>());

    @Nullable
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, new LinkedHashMap<>());
    }

    private ItemStack(@Nullable Item item, int count, Map<DataComponentType<?>, Object> patch) {
        this.item = item;
        this.count = count;
        this.patch = new LinkedHashMap<>(patch);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int increment) {
        setCount(count + increment);
    }

    public void shrink(int decrement) {
        grow(-decrement);
    }

    /** Shrinks the stack unless the entity is a player in creative mode. */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (!(entity instanceof Player p) || !p.getAbilities().instabuild) shrink(amount);
    }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack out = copyWithCount(n);
        shrink(n);
        return out;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, patch);
    }

    /** A copy of this stack, which is then emptied. */
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public ItemStack copyWithCount(int count) {
        return isEmpty() ? EMPTY : new ItemStack(item, count, patch);
    }

    /**
     * Reads only the item's own field, so a max stack size component set on the stack is ignored
     * here. Vanilla reads that component.
     */
    public int getMaxStackSize() {
        return getItem().maxStackSize;
    }

    /**
     * Every damageable item is unstackable here. Vanilla lets an undamaged damageable item stack
     * when its max size is above one.
     */
    public boolean isStackable() {
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    // ---- data components -------------------------------------------------------------------

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) patch.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T v = get(type);
        return v != null ? v : defaultValue;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        @SuppressWarnings("unchecked")
        T old = (T) get(type);
        if (value == null) patch.remove(type);
        else patch.put(type, value);
        return old;
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        patch.remove(type);
        return old;
    }

    // ---- damage ----------------------------------------------------------------------------

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    /**
     * A max damage component set on the stack has no effect here, because only the item's field is
     * read. Vanilla reads the component.
     */
    public int getMaxDamage() {
        return getItem().maxDamage;
    }

    /** Adds damage unless the entity is a creative player; the stack breaks (shrinks by one) when used up. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Enchantments never change the amount here, and the entity gets no broken-item callback.
        // Vanilla runs the amount through its enchantment processing and notifies the entity when
        // the item breaks.
        if (!isDamageableItem() || entity.level().isClientSide) return;
        if (entity instanceof Player p && p.getAbilities().instabuild) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        }
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    // ---- use hooks (forwarded to the item) ---------------------------------------------------

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /**
     * Forwards straight to the item. Vanilla first returns a pass for an adventure-mode player who
     * may not build there, and awards a use statistic when the item was used.
     */
    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public void onUseTick(Level level, LivingEntity entity, int remaining) {
        getItem().onUseTick(level, entity, this, remaining);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    // ---- names -----------------------------------------------------------------------------

    public Component getHoverName() {
        // A custom name component is ignored here. Vanilla returns that name first when the stack
        // has one.
        return getItem().getName(this);
    }

    // ---- comparison ------------------------------------------------------------------------

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return isSameItem(a, b) && Objects.equals(a.patch, b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- NBT -------------------------------------------------------------------------------

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encode(this, registries.createSerializationContext(NbtOps.INSTANCE), prefix).getOrThrow();
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
