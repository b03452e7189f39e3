/*
 * Defines the two attack helicopter kinds, each with a model scale, a guided missile type and an
 * unguided rocket type, each with a count, plus a coaxial flag. entityType and of map between
 * kinds and their registered entity types, and carries and isHeliWeapon test weapons against one
 * kind or all of them.
 */
package com.talvitia.advancedwar.aviation;

import com.talvitia.advancedwar.missile.MissileType;
import com.talvitia.advancedwar.missile.MissileTypes;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;

/**
 * Attack helicopter types and the weapons each one carries.
 */
public enum HeliKind {
   /**
    * Arguments run id, scale, missile, missile count, rocket, rocket count, coaxial; here 12 VIKHR
    * and 40 S8.
    */
   KA52("ka52", 0.55f, MissileTypes.VIKHR, 12, MissileTypes.S8, 40, true),
   AH64("ah64", 0.55f, MissileTypes.HELLFIRE, 8, MissileTypes.HYDRA70, 38, false);

   public final String id;
   public final float scale;
   public final MissileType missile; // atgm rack
   public final MissileType rocket;  // unguided rockets
   public final int missiles;
   public final int rockets;
   /** True for the Ka-52. */
   public final boolean coaxial;

   HeliKind(String id, float scale, MissileType missile, int missiles,
            MissileType rocket, int rockets, boolean coaxial) {
      this.id = id;
      this.scale = scale;
      this.missile = missile;
      this.missiles = missiles;
      this.rocket = rocket;
      this.rockets = rockets;
      this.coaxial = coaxial;
   }

   public EntityType<HeliEntity> entityType() {
      return this == AH64 ? AviationRegistry.AH64.get() : AviationRegistry.KA52.get();
   }

   public static HeliKind of(@Nullable EntityType<?> type) {
      // Anything other than the AH64 type, null included, yields KA52.
      return type == AviationRegistry.AH64.get() ? AH64 : KA52;
   }

   /** This machine hangs this weapon. */
   public boolean carries(MissileType t) {
      return t == missile || t == rocket;
   }

   /** Whether any helicopter carries this weapon. */
   public static boolean isHeliWeapon(MissileType t) {
      // Checks both kinds in declaration order and stops at the first whose missile or rocket
      // matches.
      for (HeliKind k : values()) if (k.carries(t)) return true;
      return false;
   }
}
