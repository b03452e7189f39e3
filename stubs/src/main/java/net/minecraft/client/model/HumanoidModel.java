// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

/**
 * Only the arm-pose enum; unlike Minecraft's, extends no model class, and ArmPose lacks
 * isTwoHanded().
 */
public class HumanoidModel<T extends LivingEntity> {
    public enum ArmPose {
        EMPTY(false),
        ITEM(false),
        BLOCK(false),
        BOW_AND_ARROW(true),
        THROW_SPEAR(false),
        CROSSBOW_CHARGE(true),
        CROSSBOW_HOLD(true),
        SPYGLASS(false),
        TOOT_HORN(false),
        BRUSH(false);

        private final boolean twoHanded;

        ArmPose(boolean twoHanded) {
            this.twoHanded = twoHanded;
        }
    }
}
