// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0f);
    }

    public abstract boolean isSpectator();
    public abstract boolean isCreative();

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public void onUpdateAbilities() {}
    public boolean isLocalPlayer() { return false; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }

    /** Shows a message to this player: in chat, or above the hot bar when actionBar is set. */
    public void displayClientMessage(Component message, boolean actionBar) {}

    // --- equipment through the inventory -----------------------------------------------
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Stores without the equip hook the game's Player runs on each slot change.
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> { }
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || inventory.getSelected().isCorrectToolForDrops(state);
    }

    /**
     * Ignores level and pos and fires no harvest-check event, unlike NeoForge's overload.
     */
    public boolean hasCorrectToolForDrops(BlockState state, Level level, BlockPos pos) {
        return hasCorrectToolForDrops(state);
    }

    /** How fast the held item digs the block, slowed in the air and under water. */
    public float getDigSpeed(BlockState state, @Nullable BlockPos pos) {
        // Ignores enchantments, haste, mining fatigue and the mining attributes that the game's
        // version applies to this speed.
        float speed = inventory.getSelected().getDestroySpeed(state);
        if (isUnderWater()) speed /= 5f;
        if (!onGround()) speed /= 5f;
        return speed;
    }


    /** Throws a stack in front of the player as an item entity. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setPickUpDelay(40);
        if (includeThrowerName) e.setThrower(this);
        if (throwRandomly) {
            float f = random.nextFloat() * 0.5f, a = random.nextFloat() * ((float) Math.PI * 2f);
            e.setDeltaMovement(-Math.sin(a) * f, 0.2, Math.cos(a) * f);
        } else {
            // Throws straight along the look vector; the game's version adds a small random
            // spread.
            Vec3 look = getLookAngle();
            e.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        }
        if (!level().isClientSide) level().addFreshEntity(e);
        return e;
    }

    // --- damage -----------------------------------------------------------------------------
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Folds the ability check into this test and skips the drowning, fall, fire and freeze
        // damage game rules the game's version checks here.
        return super.isInvulnerableTo(source)
                || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean isPushable() { return !abilities.flying && super.isPushable(); }

    // --- the hands on entities --------------------------------------------------------------
    /** A right-click on an entity: the entity answers. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        // When the entity passes, the game's version also tries the held item's interaction with a
        // living entity; this one does not.
        if (isSpectator()) return InteractionResult.PASS;
        return entity.interact(this, hand);
    }

    /** A left-click on an entity: a bare-hand blow (this stand-in has no attack attributes). */
    public void attack(Entity target) {
        if (target == this || !target.isAlive()) return;
        target.hurt(damageSources().playerAttack(this), 1.0f);
    }

    // --- ticking and movement -----------------------------------------------------------
    @Override
    public void tick() {
        noPhysics = isSpectator();
        if (isSpectator()) setOnGround(false);
        super.tick();
        cooldowns.tick();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide && !isSpectator() && isAlive()) {
            for (net.minecraft.world.entity.Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                if (!e.isRemoved()) e.playerTouch(this);
            }
        }
    }

    @Override
    public void rideTick() {
        if (!level().isClientSide && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    @Override
    public void travel(Vec3 input) {
        if (abilities.flying && !isPassenger()) {
            double up = (jumping ? 1 : 0) - (isShiftKeyDown() ? 1 : 0);
            moveRelative(abilities.getFlyingSpeed() * (isSprinting() ? 2f : 1f), input);
            addDeltaMovement(new Vec3(0, up * abilities.getFlyingSpeed() * 3f, 0));
            move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x * 0.91, v.y * 0.6, v.z * 0.91);
            fallDistance = 0;
            if (onGround() && !abilities.mayfly) abilities.flying = false;
            return;
        }
        super.travel(input);
    }

    /**
     * Read from the abilities walking speed, where the game's version reads the movement-speed
     * attribute.
     */
    @Override
    public float getSpeed() { return abilities.getWalkingSpeed() * (isSprinting() ? 1.3f : 1f); }

    // --- NBT -----------------------------------------------------------------------------
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        abilities.addSaveData(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        abilities.loadSaveData(tag);
    }
}
