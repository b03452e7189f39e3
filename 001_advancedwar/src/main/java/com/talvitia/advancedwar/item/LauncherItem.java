/*
 * Shoulder launcher for one missile type that fires on release after the use button has been held.
 * use refuses to start without matching ammo, except in creative mode, then clears this player's
 * LockOn state and begins continuous use. While the button is held, onUseTick steps LockOn each
 * tick. releaseUsing reads the lock result, clears the tracker on both sides, and on the server
 * spawns a MissileEntity with any locked entity and point. It then consumes one ammo, sets a
 * 50-tick cooldown, plays the launch sound and applies backblast behind the shooter. findAmmo
 * supplies the matching missile item for both the start check and the actual shot.
 */
package com.talvitia.advancedwar.item;

import com.talvitia.advancedwar.entity.MissileEntity;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.registry.ModRegistry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class LauncherItem extends Item {

    /**
     * The fixed missile type selects the ammo item, lock time, guidance behavior and tooltip text.
     */
    public final MissileType type;

    public LauncherItem(Properties props, MissileType type) {
        super(props);
        this.type = type;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!player.getAbilities().instabuild && findAmmo(player).isEmpty()) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable("message.advancedwar.no_ammo",
                        Component.translatable(type.translationKey())).withStyle(ChatFormatting.RED), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        // Clears any count left from an earlier hold so the lock builds up from zero.
        LockOn.reset(player);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    /** Updates lock-on tracking while RMB is held. */
    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (entity instanceof Player p) LockOn.update(p, type);
    }

    /** Releasing RMB after at least 6 ticks fires. */
    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) return;
        // Ticks held: getUseDuration returns 72000, so releasing with 71995 left gives 5, which is
        // too short to fire.
        int used = this.getUseDuration(stack, entity) - timeLeft;
        LockOn.State s = LockOn.state(player);
        boolean locked = s.locked(type);
        // The lock data is captured before reset, because reset discards the State that holds it.
        Entity lockEntity = locked ? LockOn.lockedEntity(player, s) : null;
        Vec3 lockPoint = locked ? s.point : null;
        LockOn.reset(player);

        // The client returns only after reset, so both sides' trackers end up cleared, but only
        // the server fires.
        if (used < 6 || level.isClientSide) return;

        // Top-attack types need a lock. Other guidance types fire unlocked with a null entity and
        // point.
        if (type.guidance == MissileType.Guidance.TOP_ATTACK && !locked) {
            player.displayClientMessage(
                    Component.translatable("message.advancedwar.no_lock").withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        ItemStack ammo = findAmmo(player);
        // Ammo is checked again because the inventory may have changed during the hold. Creative
        // players fire even with none.
        if (ammo.isEmpty() && !player.getAbilities().instabuild) return;

        MissileEntity m = MissileEntity.fireFromShoulder(level, player, type, lockEntity, lockPoint);
        level.addFreshEntity(m);

        if (!player.getAbilities().instabuild) ammo.shrink(1);
        // The cooldown applies to this launcher item for 50 ticks.
        player.getCooldowns().addCooldown(this, 50);

        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModRegistry.SND_LAUNCH_SMALL.get(), SoundSource.PLAYERS,
                3.0f, 0.9f + level.random.nextFloat() * 0.2f);
        // The cast holds because the client side returned above.
        backblast((ServerLevel) level, player);
    }

    private void backblast(ServerLevel level, Player player) {
        Vec3 back = player.getLookAngle().scale(-1.0);
        // The particle origin lies 2.2 blocks behind the eye, opposite the look direction.
        Vec3 origin = player.getEyePosition().add(back.scale(2.2));
        for (int i = 0; i < 10; i++) {
            // With a count of 0, sendParticles uses the offsets as a velocity scaled by 1.0. Each
            // smoke puff therefore moves backward at 0.25 to 0.6 with a small Gaussian jitter.
            Vec3 v = back.scale(0.25 + level.random.nextDouble() * 0.35)
                    .add(level.random.nextGaussian() * 0.05,
                            level.random.nextGaussian() * 0.04,
                            level.random.nextGaussian() * 0.05);
            // Puffs are spread along the next 1.5 blocks behind the origin.
            Vec3 p = origin.add(back.scale(level.random.nextDouble() * 1.5));
            level.sendParticles(ModRegistry.TRAIL_SMOKE.get(),
                    p.x, p.y, p.z, 0, v.x, v.y, v.z, 1.0);
        }
        level.sendParticles(ParticleTypes.FLAME, origin.x, origin.y, origin.z,
                6, 0.2, 0.15, 0.2, 0.03);
        Vec3 blast = player.getEyePosition().add(back.scale(2.0));
        // The danger zone is a 4x4x4 box centered 2 blocks behind the eye. Every living entity in
        // it except the shooter takes 4 fire damage and is shoved back and up.
        AABB zone = new AABB(blast, blast).inflate(2.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, zone, en -> en != player)) {
            e.hurt(level.damageSources().inFire(), 4.0f);
            e.push(back.x * 0.8, 0.3, back.z * 0.8);
            // Marking the entity makes the changed velocity from push reach the client.
            e.hurtMarked = true;
        }
    }

    /** Find ammo matching this launcher: offhand first, then anywhere in the inventory. */
    public ItemStack findAmmo(Player player) {
        Item ammo = ModRegistry.missileItem(type);
        // The offhand is checked first, then inventory slots in index order. The live stack is
        // returned, so shrink in releaseUsing consumes it in place.
        if (player.getOffhandItem().is(ammo)) return player.getOffhandItem();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(ammo)) return s;
        }
        return ItemStack.EMPTY;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.advancedwar.country." + type.country.key).withStyle(ChatFormatting.GRAY));
        // Keys are built from the lowercased enum name, so IR_HOMING reads
        // tooltip.advancedwar.guidance.ir_homing.
        lines.add(Component.translatable("tooltip.advancedwar.guidance." + type.guidance.name().toLowerCase())
                .withStyle(ChatFormatting.DARK_AQUA));
        lines.add(Component.translatable("tooltip.advancedwar.range", type.range).withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.advancedwar.ammo",
                Component.translatable(type.translationKey())).withStyle(ChatFormatting.GOLD));
        lines.add(Component.translatable("tooltip.advancedwar.howto." + type.guidance.name().toLowerCase())
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
