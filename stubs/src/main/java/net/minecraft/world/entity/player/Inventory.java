// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    private static final int SELECTION_SIZE = 9;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    private int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getSelected(), stack)) return selected;
        if (hasRemainingSpaceForItem(offhand.get(0), stack)) return 40;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack here, ItemStack stack) {
        return !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.isStackable()
                && here.getCount() < here.getMaxStackSize();
    }

    /** Moves as much of the stack as fits into the inventory; true when all of it went in. */
    public boolean add(ItemStack stack) {
        // The game's add branches on damaged items rather than stackability, sets a pop animation
        // on new stacks, returns true when any part went in, and in creative voids the stack only
        // when none of it fit; here creative voids any remainder.
        if (stack.isEmpty()) return false;
        if (stack.isStackable()) {
            int before;
            do {
                before = stack.getCount();
                int target = getSlotWithRemainingSpace(stack);
                if (target == -1) target = getFreeSlot();
                if (target == -1) break;
                ItemStack here = getItem(target);
                if (here.isEmpty()) {
                    setItem(target, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
                } else {
                    int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                    here.grow(move);
                    stack.shrink(move);
                }
            } while (!stack.isEmpty() && stack.getCount() < before);
        } else {
            int target = getFreeSlot();
            if (target >= 0) setItem(target, stack.copyAndClear());
        }
        if (player.getAbilities().instabuild && !stack.isEmpty()) {
            stack.setCount(0);
            return true;
        }
        return stack.isEmpty();
    }

    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    public void clearContent() { for (NonNullList<ItemStack> list : compartments) list.clear(); }

    public ListTag save(ListTag tag) {
        HolderLookup.Provider registries = player.registryAccess();
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            CompoundTag c = new CompoundTag();
            c.putByte("Slot", (byte) (i < 36 ? i : i < 40 ? 100 + i - 36 : 150));
            tag.add(s.save(registries, c));
        }
        return tag;
    }

    public void load(ListTag tag) {
        clearContent();
        HolderLookup.Provider registries = player.registryAccess();
        for (int i = 0; i < tag.size(); i++) {
            CompoundTag c = tag.getCompound(i);
            int slot = c.getByte("Slot") & 255;
            ItemStack s = ItemStack.parse(registries, c).orElse(ItemStack.EMPTY);
            if (slot < 36) items.set(slot, s);
            else if (slot >= 100 && slot < 104) armor.set(slot - 100, s);
            else if (slot == 150) offhand.set(0, s);
        }
    }
}
