/*
 * Defines a SAM site block bound to one interceptor missile type, whose AirDefense profile, looked
 * up by that type's id, supplies capacity, radius and reload time. Loading is worked out here: the
 * block computes the free room against capacity, adds that many rounds to the SamSiteBlockEntity
 * and takes the same count from the player's stack. Plain clicks cycle the mode, sneak clicks
 * claim an unowned site, and both report status. Breaking the block drops the stored rounds as
 * missile item stacks, and client and server tickers are both installed.
 */
package com.talvitia.advancedwar.block;

import com.talvitia.advancedwar.item.MissileItem;
import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;
import com.talvitia.advancedwar.registry.ModRegistry;
import com.talvitia.advancedwar.world.AirDefense;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A placed SAM launcher. Each block is made for one interceptor; its
 * {@link AirDefense.Profile} gives capacity, radius and reload. The block entity
 * ({@link SamSiteBlockEntity}) stores the interceptors.
 *
 * <ul>
 *   <li>right-click with the site's interceptor missile: load (up to capacity)</li>
 *   <li>right-click: cycle mode</li>
 *   <li>sneak-right-click: claim the site if it has no owner</li>
 * </ul>
 * Every interaction reports the site's status.
 */
public class SamSiteBlock extends BaseEntityBlock {
    /** The interceptor is stored by its id. */
    public static final MapCodec<SamSiteBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            propertiesCodec(),
            Codec.STRING.fieldOf("interceptor").forGetter(b -> b.interceptor.id)
    ).apply(i, SamSiteBlock::new));

    /**
     * Resolved from the id in the constructor; CODEC encodes it as interceptor.id and decodes
     * through this same constructor.
     */
    public final MissileType interceptor;

    public SamSiteBlock(BlockBehaviour.Properties props, String interceptorId) {
        super(props);
        this.interceptor = MissileTypes.get(interceptorId);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * The profile is looked up again on every call, not cached, so capacity, radius and reload
     * come from AirDefense each time they are read.
     */
    public AirDefense.Profile profile() {
        return AirDefense.profile(interceptor.id);
    }

    /** Interceptors a full site holds. */
    public int capacity() {
        return profile().capacity();
    }

    public int radius() {
        return profile().radius();
    }

    public int reloadTicks() {
        return profile().reload();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Base and turret are drawn by the block-entity renderer only.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    // --- owner -----------------------------------------------------------
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        // Only a player placer becomes the owner; otherwise the site starts unowned and can later
        // be claimed by a sneak click.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof SamSiteBlockEntity be) {
            be.setOwner(player);
        }
    }

    // --- interaction -----------------------------------------------------
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything but a MissileItem whose type is this site's interceptor, compared by reference,
        // passes through silently, so a wrong missile gets no message.
        if (!(level.getBlockEntity(pos) instanceof SamSiteBlockEntity be)
                || !(stack.getItem() instanceof MissileItem mi) || mi.type != interceptor) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) {
            boolean creative = player.getAbilities().instabuild;
            // addAmmo does not cap, so only the free room is taken; creative fills the site.
            int room = capacity() - be.getAmmo();
            // For example, capacity 8, ammo 5 and a held stack of 10 give room 3 and used 3,
            // leaving a stack of 7; in creative, used is the full room of 3 whatever is held.
            int used = Math.min(room, creative ? room : stack.getCount());
            // Zero room, or negative room when ammo already exceeds capacity, lands here and adds
            // nothing.
            if (used <= 0) {
                player.displayClientMessage(Component.translatable("message.advancedwar.sam_full")
                        .withStyle(ChatFormatting.YELLOW), true);
                return ItemInteractionResult.FAIL;
            }
            be.addAmmo(used);
            if (!creative) {
                stack.shrink(used);
            }
            // Status is sent after loading so the player sees the new count.
            be.status(player);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof SamSiteBlockEntity be) {
            // Sneaking claims an unowned site only.
            if (player.isShiftKeyDown()) {
                if (be.getOwner() == null) {
                    be.setOwner(player);
                }
            } else {
                be.cycleMode();
            }
            // Status is reported for both branches, including a sneak click on an owned site that
            // changed nothing.
            be.status(player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Stored interceptors spill back as missile items, in stacks of the item's size.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof SamSiteBlockEntity be) {
            // ModRegistry maps the interceptor type back to the item that is dropped.
            Item item = ModRegistry.missileItem(interceptor);
            int n = be.getAmmo();
            while (n > 0) {
                // Each drop is capped at the item's default stack size; for example, 20 rounds
                // with a stack size of 16 drop as 16 and then 4.
                int count = Math.min(n, item.getDefaultMaxStackSize());
                popResource(level, pos, new ItemStack(item, count));
                n -= count;
            }
        }
        // super.onRemove runs after the drops because it removes the block entity whose ammo was
        // just read.
        super.onRemove(state, level, pos, newState, moving);
    }

    // --- block entity ----------------------------------------------------
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SamSiteBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The ticker is chosen by side; createTickerHelper yields null unless the type is
        // SAM_SITE_BE, which keeps the casts valid.
        return createTickerHelper(type, ModRegistry.SAM_SITE_BE.get(), level.isClientSide
                ? (l, p, s, be) -> SamSiteBlockEntity.clientTick(l, p, s, (SamSiteBlockEntity) be)
                : (l, p, s, be) -> SamSiteBlockEntity.serverTick(l, p, s, (SamSiteBlockEntity) be));
    }
}
