package com.talvitia.advancedwar.flight;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * One segment of a flying vehicle's body: the root entity is the cockpit and
 * these are the rest of the airframe. They sit where the body and wings are,
 * so hits there land on the aircraft.
 *
 * The segments do no simulating of their own. The parent writes their
 * positions and everything moves as one body.
 */
public class HullPart extends PartEntity<Entity> {

    private EntityDimensions size;
    private float fwd, right, up;
    private boolean placed;
    private boolean solid;

    // The last explosion this hull swallowed. A splash can touch several
    // segments in one tick; one source pays once per tick, while a second
    // source still lands.
    private long blastTick = -1;
    /**
     * The direct entity's id, or Integer.MIN_VALUE when there is none.
     */
    private int blastBy;

    /** One segment at an offset from the parent: forward, right and up. */
    public HullPart(Entity parent, float fwd, float right, float up, float width, float height) {
        super(parent);
        this.fwd = fwd;
        this.right = right;
        this.up = up;
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    /**
     * The standard sectioning of an airframe from its measurements: about one
     * segment per {@code width} of length, and about one per {@code width} of
     * half-span on each side, the wing segments hung at the wing's station.
     */
    public static HullPart[] hull(Entity parent, float length, float span, float width, float height, float wingFwd) {
        List<HullPart> out = new ArrayList<>();
        // At least one fuselage segment. Length 10 and width 3 give n = 3 and step 3.33, centred
        // at -3.33, 0 and 3.33.
        int n = Math.max(1, Math.round(length / width));
        float step = length / n;
        for (int i = 0; i < n; i++)
            out.add(new HullPart(parent, -length / 2f + step * (i + 0.5f), 0, 0, step, height));
        // half is the distance from the centreline to the outermost wing segment. Span 12 and
        // width 2 give half 5 and m 3, at 1.67, 3.33 and 5 on each side. When span is no more than
        // twice the width, m is 0 and there are no wings.
        float half = span / 2f - width / 2f;
        int m = Math.max(0, Math.round(half / width));
        for (int i = 1; i <= m; i++) {
            float r = half * i / m;
            for (float s : new float[]{-1, 1})
                out.add(new HullPart(parent, wingFwd, s * r, 0, width, height * 0.6f));
        }
        return out.toArray(new HullPart[0]);
    }

    /** Move and resize this segment. */
    public void shape(float fwd, float right, float up, float width, float height) {
        this.fwd = fwd;
        this.right = right;
        this.up = up;
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    /** Make this segment collidable, so it can be stood on and bumped into. */
    public HullPart solid() {
        this.solid = true;
        return this;
    }

    /**
     * An explosion touching several segments of the same airframe pays once.
     * True means this hit is the first to see this blast and should be
     * forwarded.
     */
    public static boolean once(HullPart[] hull, DamageSource source) {
        // Non-explosive damage, or an empty hull, is always forwarded.
        if (hull.length == 0 || !source.is(DamageTypeTags.IS_EXPLOSION)) return true;
        // The record is kept on the first segment only, so it covers the whole hull.
        HullPart p = hull[0];
        long t = p.getParent().level().getGameTime();
        Entity by = source.getDirectEntity();
        int id = by == null ? Integer.MIN_VALUE : by.getId();
        // Same tick and same direct entity means the blast has already paid. Explosions with no
        // direct entity share one id, so two in the same tick count as one.
        if (p.blastTick == t && p.blastBy == id) return false;
        p.blastTick = t;
        p.blastBy = id;
        return true;
    }

    /** Put every segment where the airframe's own coordinates say it is. */
    public static void place(HullPart[] parts, Vec3 pos, double heading) {
        Vec3 f = FixedWing.dirOf(heading);
        // Right of the heading: at heading 0, forward is +Z and right is -X. Offsets follow
        // heading only, not bank or pitch.
        Vec3 r = new Vec3(-f.z, 0.0, f.x);
        for (HullPart p : parts) {
            Vec3 at = pos.add(f.scale(p.fwd)).add(r.scale(p.right)).add(0.0, p.up, 0.0);
            // On the first placement the old position is set after moving, so the segment does not
            // interpolate in from where it was created. After that it is set before moving.
            if (p.placed) p.setOldPosAndRot();
            p.setPos(at.x, at.y, at.z);
            if (!p.placed) p.setOldPosAndRot();
            p.placed = true;
        }
    }

    /** Give the segments the ids following the parent's id. */
    public static void ids(HullPart[] parts, int id) {
        // Segment ids are consecutive after the parent's id: id + 1 up to id + parts.length.
        for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        // Always pickable, even when not solid, so hits and interaction still reach the parent.
        return true;
    }

    @Override
    public boolean canBeCollidedWith() {
        return solid;
    }

    @Override
    public Entity getRootVehicle() {
        return getParent().getRootVehicle();
    }

    // The root is the damageable thing; shooting the body shoots the aircraft.
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The segment's own invulnerability is checked first, and the parent's result is returned.
        return !isInvulnerableTo(source) && getParent().hurt(source, amount);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return getParent().interact(player, hand);
    }

    @Override
    public boolean is(Entity e) {
        // A segment counts as its parent in entity identity checks.
        return this == e || getParent() == e;
    }

    @Override
    public boolean shouldBeSaved() {
        // Segments are never saved; only the parent is.
        return false;
    }

    @Override
    public ItemStack getPickResult() {
        return getParent().getPickResult();
    }
}
