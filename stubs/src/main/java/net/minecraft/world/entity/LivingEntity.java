// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private float health;
    /**
     * The maximum is fixed at 20 here, unlike Minecraft, where getMaxHealth reads the max-health
     * attribute.
     */
    private float maxHealth = 20f;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedHand;
    protected boolean dead;
    protected float lastHurt;
    @Nullable private LivingEntity lastHurtByMob;
    @Nullable protected Player lastHurtByPlayer;
    /**
     * Speed is fixed at 0.1, unlike Minecraft, where it follows the movement-speed attribute.
     */
    private float speed = 0.1f;

    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected boolean jumping;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
        this.blocksBuilding = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    // --- equipment -------------------------------------------------------------------
    public abstract ItemStack getItemBySlot(EquipmentSlot slot);
    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(getSlotForHand(hand)); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(getSlotForHand(hand), stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    // --- using items --------------------------------------------------------------------
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        usedHand = hand;
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        usedHand = null;
    }
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        ItemStack held = getItemInHand(getUsedItemHand());
        if (!ItemStack.isSameItem(held, useItem)) {
            stopUsingItem();
            return;
        }
        useItem = held;
        useItem.onUseTick(level(), this, useItemRemaining);
        if (--useItemRemaining == 0 && !level().isClientSide) {
            InteractionHand hand = getUsedItemHand();
            ItemStack result = useItem.finishUsingItem(level(), this);
            if (result != useItem) setItemInHand(hand, result);
            stopUsingItem();
        }
    }

    // --- health and damage ------------------------------------------------------------
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(health, getMaxHealth())); }
    public final float getMaxHealth() { return maxHealth; }
    public boolean isDeadOrDying() { return getHealth() <= 0f; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0f; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike Minecraft, this method applies no armor, absorption, shield blocking or
        // knockback.
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(this, source, amount);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        amount = event.getAmount();
        if (amount <= 0) return false;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity by = source.getEntity();
        if (by instanceof LivingEntity living) lastHurtByMob = living;
        if (by instanceof Player player) lastHurtByPlayer = player;
        markHurt();
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (!isInvulnerableTo(source)) setHealth(getHealth() - amount);
    }

    /**
     * This only marks the entity dead and dismounts it, while Minecraft also drops loot, awards
     * kills and posts the NeoForge death event.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        stopRiding();
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    // --- effects ---------------------------------------------------------------------
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public final boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }
    /**
     * There is no canBeAffected check or applicability event here, unlike Minecraft.
     */
    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        if (level().isClientSide) return false;
        MobEffectInstance old = activeEffects.get(instance.getEffect());
        if (old == null) {
            activeEffects.put(instance.getEffect(), instance);
            return true;
        }
        return old.update(instance);
    }
    /**
     * Effects are cleared even on the client, and no per-effect removal hook or event runs, unlike
     * Minecraft.
     */
    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }
    protected void tickEffects() {
        if (level().isClientSide) return;
        Iterator<MobEffectInstance> it = new ArrayList<>(activeEffects.values()).iterator();
        while (it.hasNext()) {
            MobEffectInstance inst = it.next();
            // The update callback is a no-op and expiry runs no removal hook, unlike Minecraft.
            if (!inst.tick(this, () -> {})) activeEffects.remove(inst.getEffect());
        }
    }

    // --- rotation ------------------------------------------------------------------------
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { this.yHeadRot = rot; }

    // --- ticking and movement ------------------------------------------------------------------
    @Override
    public void baseTick() {
        super.baseTick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        tickEffects();
        if (isDeadOrDying() && level() != null) tickDeath();
    }

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        if (!isRemoved()) aiStep();
    }

    public void aiStep() {
        if (isDeadOrDying() || isPassenger()) return;
        // A grounded entity jumps on every tick while the flag is held, while Minecraft waits 10
        // ticks between jumps.
        if (jumping && onGround()) jumpFromGround();
        travel(new Vec3(xxa, yya, zza));
    }

    public void setJumping(boolean jumping) { this.jumping = jumping; }
    /**
     * Jump power is fixed at 0.42, while Minecraft scales it by the block's jump factor and adds
     * Jump Boost.
     */
    protected float getJumpPower() { return 0.42f; }
    public void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(getJumpPower(), v.y), v.z);
        if (isSprinting()) {
            float r = getYRot() * ((float) Math.PI / 180f);
            addDeltaMovement(new Vec3(-Math.sin(r) * 0.2, 0, Math.cos(r) * 0.2));
        }
        hasImpulse = true;
    }
    public float getSpeed() { return speed; }

    public void travel(Vec3 input) {
        double gravity = isNoGravity() ? 0.0 : 0.08;
        if (isInWater()) {
            moveRelative(0.02f, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 v = getDeltaMovement().scale(0.8);
            setDeltaMovement(v.x, v.y - gravity / 4.0, v.z);
            return;
        }
        boolean ground = onGround();
        // Ground slipperiness is fixed at 0.6 instead of taken from the block, and lava, gliding
        // and levitation get no special handling, unlike Minecraft.
        float friction = ground ? 0.6f * 0.91f : 0.91f;
        float accel = ground ? getSpeed() * (0.21600002f / (0.6f * 0.6f * 0.6f)) : 0.02f;
        moveRelative(accel, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * friction, (v.y - gravity) * 0.98, v.z * friction);
    }

    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(amount);
        float s = (float) Math.sin(getYRot() * ((float) Math.PI / 180f));
        float c = (float) Math.cos(getYRot() * ((float) Math.PI / 180f));
        addDeltaMovement(new Vec3(v.x * c - v.z * s, v.y, v.z * c + v.x * s));
    }

    /**
     * Step height is fixed at 0.6, unlike Minecraft, which reads the step-height attribute.
     */
    @Override public float maxUpStep() { return 0.6f; }

    // --- riding ------------------------------------------------------------------------
    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && vehicle != getVehicle() && !level().isClientSide) dismountVehicle(vehicle);
    }

    public void dismountVehicle(Entity vehicle) {
        Vec3 at = vehicle.isRemoved() ? position() : vehicle.getDismountLocationForPassenger(this);
        dismountTo(at.x, at.y, at.z);
    }

    // --- NBT --------------------------------------------------------------------------------
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance inst : activeEffects.values()) {
                ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(inst.getEffect().value());
                if (id == null) continue;
                CompoundTag e = new CompoundTag();
                e.putString("id", id.toString());
                e.putByte("amplifier", (byte) inst.getAmplifier());
                e.putInt("duration", inst.getDuration());
                e.putBoolean("ambient", inst.isAmbient());
                e.putBoolean("show_particles", inst.isVisible());
                e.putBoolean("show_icon", inst.showIcon());
                list.add(e);
            }
            tag.put("active_effects", list);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        activeEffects.clear();
        ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(e.getString("id"));
            if (id == null) continue;
            BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(h -> activeEffects.put(h, new MobEffectInstance(h,
                    e.getInt("duration"), e.getByte("amplifier"), e.getBoolean("ambient"),
                    e.getBoolean("show_particles"), e.getBoolean("show_icon"))));
        }
    }
}
