// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.entity.PartEntity;

public abstract class Entity extends AttachmentHolder implements SyncedDataHolder, CommandSource {
    public static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    private boolean onGround;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    @Nullable private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    @Nullable private CompoundTag persistentData;
    @Nullable private Component customName;
    private int remainingFireTicks;
    private boolean shiftKeyDown, sprinting, silent, noGravity, invulnerable;
    protected boolean wasTouchingWater;
    protected boolean firstTick = true;

    public int tickCount;
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    public boolean noPhysics;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean blocksBuilding;
    public boolean noCulling;
    public boolean horizontalCollision, verticalCollision, verticalCollisionBelow;
    public float fallDistance;
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    public int invulnerableTime;
    protected int boardingCooldown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0, 0, 0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}

    // --- identity -------------------------------------------------------------
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }

    public Component getName() { return customName != null ? customName : getTypeName(); }
    public Component getTypeName() { return type.getDescription(); }
    /**
     * The game adds team formatting, a hover event and the UUID as insertion text; here the
     * display name is just getName.
     */
    public Component getDisplayName() { return getName(); }
    @Nullable public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()),
                level instanceof ServerLevel sl ? sl : null, getPermissionLevel(), getName().getString(),
                getDisplayName(), level.getServer(), this);
    }
    protected int getPermissionLevel() { return 0; }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // --- position and rotation -----------------------------------------------
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return blockPosition; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public double getEyeY() { return position.y + eyeHeight; }
    public final Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public final Vec3 getEyePosition(float partialTick) {
        double x = xo + (getX() - xo) * partialTick;
        double y = yo + (getY() - yo) * partialTick + eyeHeight;
        double z = zo + (getZ() - zo) * partialTick;
        return new Vec3(x, y, z);
    }
    public final Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick,
                zo + (getZ() - zo) * partialTick);
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    public float getYHeadRot() { return 0; }
    public void setYHeadRot(float rot) {}
    public float getViewYRot(float partialTick) { return partialTick == 1f ? yRot : yRotO + (yRot - yRotO) * partialTick; }
    public float getViewXRot(float partialTick) { return partialTick == 1f ? xRot : xRotO + (xRot - xRotO) * partialTick; }
    protected void setRot(float yRot, float xRot) { setYRot(yRot % 360f); setXRot(xRot % 360f); }
    public Direction getDirection() { return Direction.fromYRot(getYRot()); }

    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180f);
        float g = -yRot * ((float) Math.PI / 180f);
        float h = (float) Math.cos(g), i = (float) Math.sin(g);
        float j = (float) Math.cos(f), k = (float) Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }
    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }
    public final void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    protected void reapplyPosition() { setPos(position.x, position.y, position.z); }
    public void setOldPosAndRot() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        yRotO = yRot; xRotO = xRot;
    }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
        reapplyPosition();
    }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        // The game also clamps x and z to 30,000,000 in size and sets xo, yo and zo to the new
        // position; this stub leaves them, so interpolation starts from the old spot.
        setPos(x, y, z);
        setYRot(yRot % 360f);
        setXRot(Math.max(-90f, Math.min(90f, xRot)) % 360f);
        yRotO = getYRot();
        xRotO = getXRot();
    }
    /**
     * The game moves only on the server and then carries the passengers along; here it always
     * moves and passengers follow only on their next rideTick.
     */
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void dismountTo(double x, double y, double z) { teleportTo(x, y, z); }
    /** Network position base; client and server share one process here, so there is nothing to sync. */
    public void syncPacketPositionCodec(double x, double y, double z) {}
    /** A ridden entity moves where its player's own client drives it; otherwise the server moves it. */
    public boolean isControlledByLocalInstance() {
        if (getControllingPassenger() instanceof Player p) return p.isLocalPlayer();
        return !level.isClientSide;
    }
    public SynchedEntityData getEntityData() { return entityData; }
    protected void lerpPositionAndRotationStep(int steps, double x, double y, double z, double yRot, double xRot) {
        double d = 1.0 / steps;
        double nx = getX() + (x - getX()) * d, ny = getY() + (y - getY()) * d, nz = getZ() + (z - getZ()) * d;
        double dy = ((yRot - getYRot()) % 360.0 + 540.0) % 360.0 - 180.0;
        setPos(nx, ny, nz);
        setRot((float) (getYRot() + dy * d), (float) (getXRot() + (xRot - getXRot()) * d));
    }
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void addDeltaMovement(Vec3 add) { setDeltaMovement(deltaMovement.add(add)); }
    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }
    public void markHurt() { hurtMarked = true; }

    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // --- bounding box and dimensions -------------------------------------------
    public final AABB getBoundingBox() { return bb; }
    public final void setBoundingBox(AABB box) { this.bb = box; }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() {
        EntityDimensions d = getDimensions(getPose());
        this.dimensions = d;
        this.eyeHeight = d.eyeHeight();
        // The game also nudges a grown entity out of nearby blocks on the server after its first
        // tick (not for players, noPhysics or sizes over 4); this stub never moves it.
        reapplyPosition();
    }
    public final float getBbWidth() { return dimensions.width(); }
    public final float getBbHeight() { return dimensions.height(); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; refreshDimensions(); }

    // --- flags -------------------------------------------------------------------
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSprinting() { return sprinting; }
    public boolean isNoGravity() { return noGravity; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean ignoreExplosion(Explosion explosion) { return false; }
    public boolean isMultipartEntity() { return false; }
    @Nullable public PartEntity<?>[] getParts() { return null; }
    public boolean shouldRenderAtSqrDistance(double distSq) {
        double d = getBoundingBox().getSize();
        if (Double.isNaN(d)) d = 1.0;
        d *= 64.0;
        return distSq < d * d;
    }
    public boolean shouldRender(double x, double y, double z) {
        return shouldRenderAtSqrDistance(distanceToSqr(x, y, z));
    }

    // --- fire and water ----------------------------------------------------------
    public void igniteForSeconds(float seconds) { igniteForTicks((int) Math.floor(seconds * 20f)); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }
    public boolean isInWater() { return wasTouchingWater; }
    /**
     * The game reads a flag set during the tick, tests slightly below the eye and also requires
     * isInWater; this stub tests the fluid at eye height on each call.
     */
    public boolean isUnderWater() { return isFluidAt(getEyeY()); }
    private boolean isFluidAt(double y) {
        BlockPos p = BlockPos.containing(getX(), y, getZ());
        FluidState fs = level.getFluidState(p);
        return fs.is(FluidTags.WATER) && y < p.getY() + fs.getHeight(level, p);
    }
    /**
     * Unlike the game, water current never pushes the entity here; only the wet flag, fall reset
     * and fire clearing happen.
     */
    protected void updateInWaterState() {
        AABB box = getBoundingBox().deflate(0.001);
        boolean wet = false;
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        outer:
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockPos p = new BlockPos(x, y, z);
            FluidState fs = level.getFluidState(p);
            if (fs.is(FluidTags.WATER) && y + fs.getHeight(level, p) >= box.minY) { wet = true; break outer; }
        }
        if (wet) { fallDistance = 0; clearFire(); }
        wasTouchingWater = wet;
    }

    // --- ticking ---------------------------------------------------------------
    public void tick() { baseTick(); }

    public void baseTick() {
        if (isPassenger() && getVehicle().isRemoved()) stopRiding();
        if (boardingCooldown > 0) boardingCooldown--;
        yRotO = getYRot(); xRotO = getXRot();
        updateInWaterState();
        if (!level.isClientSide && remainingFireTicks > 0) {
            if (fireImmune()) {
                remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            } else {
                if (remainingFireTicks % 20 == 0) hurt(damageSources().onFire(), 1.0f);
                remainingFireTicks--;
            }
        }
        if (invulnerableTime > 0) invulnerableTime--;
        if (getY() < level.getMinBuildHeight() - 64) onBelowWorld();
        firstTick = false;
    }
    protected void onBelowWorld() { discard(); }

    /** Called instead of tick() for a passenger, after its vehicle has ticked. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    // --- movement with collision -------------------------------------------------
    public float maxUpStep() { return 0f; }

    /** Slows the entity down inside a block (cobweb, berry bush, wire) for its next move. */
    public void makeStuckInBlock(BlockState state, Vec3 motionMultiplier) {
        fallDistance = 0;
        stuckSpeedMultiplier = motionMultiplier;
    }

    public void move(MoverType type, Vec3 motion) {
        // In the game noPhysics entities skip this slowdown and keep their collision flags; here
        // the multiplier applies first and the flags are cleared below.
        if (stuckSpeedMultiplier.lengthSqr() > 1.0E-7) {
            motion = motion.multiply(stuckSpeedMultiplier);
            stuckSpeedMultiplier = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
        }
        if (noPhysics) {
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            horizontalCollision = verticalCollision = verticalCollisionBelow = false;
            return;
        }
        Vec3 done = collide(motion);
        setPos(getX() + done.x, getY() + done.y, getZ() + done.z);
        boolean hx = !eq(motion.x, done.x), hz = !eq(motion.z, done.z);
        horizontalCollision = hx || hz;
        verticalCollision = motion.y != done.y;
        verticalCollisionBelow = verticalCollision && motion.y < 0;
        setOnGround(verticalCollisionBelow);
        if (onGround) {
            if (fallDistance > 0) checkFallDamage(fallDistance);
            fallDistance = 0;
        } else if (done.y < 0) {
            fallDistance -= (float) done.y;
        }
        if (horizontalCollision || verticalCollision) {
            Vec3 v = getDeltaMovement();
            // The game zeroes only the blocked horizontal axes here and leaves vertical motion to
            // the block landed on, so slime and bed bounces don't happen in this stub.
            setDeltaMovement(hx ? 0 : v.x, verticalCollision ? 0 : v.y, hz ? 0 : v.z);
        }
        // The game then also scales horizontal motion by the block speed factor (soul sand, honey)
        // and runs stepOn for the block underfoot; this stub only checks blocks inside the box.
        checkInsideBlocks();
    }
    /** As vanilla after a move: each block the (slightly shrunk) box is inside gets entityInside. */
    protected void checkInsideBlocks() {
        if (level == null) return;
        AABB box = getBoundingBox().deflate(1.0E-5);
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            if (!isAlive()) return;
            BlockPos p = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(p);
            if (!state.isAir()) state.entityInside(level, p, this);
        }
    }
    /**
     * Empty here: the game hands the landing to the block's fallOn, which by default causes fall
     * damage.
     */
    protected void checkFallDamage(float distance) {}
    private static boolean eq(double a, double b) { return Math.abs(a - b) < 1.0E-5; }

    protected Vec3 collide(Vec3 motion) {
        AABB box = getBoundingBox();
        List<AABB> obstacles = collisionBoxes(box.expandTowards(motion));
        Vec3 done = collideBoxes(motion, box, obstacles);
        float step = maxUpStep();
        boolean landed = onGround() || (motion.y != done.y && motion.y < 0);
        if (step > 0 && landed && (!eq(motion.x, done.x) || !eq(motion.z, done.z))) {
            List<AABB> more = collisionBoxes(box.expandTowards(motion.x, step, motion.z));
            Vec3 up = collideBoxes(new Vec3(0, step, 0), box, more);
            Vec3 across = collideBoxes(new Vec3(motion.x, 0, motion.z), box.move(up), more);
            Vec3 stepped = up.add(across);
            Vec3 down = collideBoxes(new Vec3(0, -stepped.y + motion.y, 0), box.move(stepped), more);
            stepped = stepped.add(down);
            if (stepped.x * stepped.x + stepped.z * stepped.z > done.x * done.x + done.z * done.z) return stepped;
        }
        return done;
    }

    /**
     * The game also adds the world border as a collider; this stub does not, so entities can move
     * past it.
     */
    private List<AABB> collisionBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        CollisionContext ctx = CollisionContext.of(this);
        int x0 = (int) Math.floor(area.minX - 1.0E-7) - 1, x1 = (int) Math.floor(area.maxX + 1.0E-7) + 1;
        int y0 = (int) Math.floor(area.minY - 1.0E-7) - 1, y1 = (int) Math.floor(area.maxY + 1.0E-7) + 1;
        int z0 = (int) Math.floor(area.minZ - 1.0E-7) - 1, z1 = (int) Math.floor(area.maxZ + 1.0E-7) + 1;
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(p);
            if (state.isAir()) continue;
            VoxelShape shape = state.getCollisionShape(level, p, ctx);
            if (shape.isEmpty()) continue;
            for (AABB a : shape.toAabbs()) {
                AABB m = a.move(x, y, z);
                if (m.intersects(area)) out.add(m);
            }
        }
        for (Entity e : level.getEntities(this, area.inflate(1.0E-7), this::canCollideWith)) {
            out.add(e.getBoundingBox());
        }
        return out;
    }

    private static Vec3 collideBoxes(Vec3 m, AABB box, List<AABB> obstacles) {
        double dx = m.x, dy = m.y, dz = m.z;
        if (dy != 0) { dy = clip(1, box, obstacles, dy); box = box.move(0, dy, 0); }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0) { dz = clip(2, box, obstacles, dz); box = box.move(0, 0, dz); }
        if (dx != 0) { dx = clip(0, box, obstacles, dx); box = box.move(dx, 0, 0); }
        if (!zFirst && dz != 0) { dz = clip(2, box, obstacles, dz); }
        return new Vec3(dx, dy, dz);
    }

    private static double clip(int axis, AABB b, List<AABB> obstacles, double d) {
        final double eps = 1.0E-7;
        for (AABB o : obstacles) {
            if (Math.abs(d) < eps) return 0;
            boolean overlap = switch (axis) {
                case 0 -> o.maxY - eps > b.minY && o.minY + eps < b.maxY && o.maxZ - eps > b.minZ && o.minZ + eps < b.maxZ;
                case 1 -> o.maxX - eps > b.minX && o.minX + eps < b.maxX && o.maxZ - eps > b.minZ && o.minZ + eps < b.maxZ;
                default -> o.maxX - eps > b.minX && o.minX + eps < b.maxX && o.maxY - eps > b.minY && o.minY + eps < b.maxY;
            };
            if (!overlap) continue;
            double bMin = axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ;
            double bMax = axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ;
            double oMin = axis == 0 ? o.minX : axis == 1 ? o.minY : o.minZ;
            double oMax = axis == 0 ? o.maxX : axis == 1 ? o.maxY : o.maxZ;
            if (d > 0 && oMin >= bMax - eps) d = Math.min(d, oMin - bMax);
            else if (d < 0 && oMax <= bMin + eps) d = Math.max(d, oMax - bMin);
        }
        return d;
    }

    // --- damage and removal --------------------------------------------------------
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }
    public boolean isInvulnerableTo(DamageSource source) {
        // The game also lets sources tagged to bypass invulnerability through, and makes
        // fire-immune or fall-immune entities ignore fire or fall sources; none of these checks
        // are here.
        return isRemoved() || invulnerable && !source.isCreativePlayer();
    }
    public boolean isAlive() { return !isRemoved(); }
    public boolean is(Entity entity) { return this == entity; }
    public boolean shouldBeSaved() {
        // The game also refuses to save a vehicle whose only passenger is a player; this stub
        // saves it.
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger();
    }
    public final boolean isRemoved() { return removalReason != null; }
    public final void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) {
            stopRiding();
        }
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }
    public void unsetRemoved() { removalReason = null; }
    public void onAddedToLevel() {}
    public void onRemovedFromLevel() {}

    // --- passengers -----------------------------------------------------------------
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    @Nullable public Entity getVehicle() { return vehicle; }
    @Nullable public LivingEntity getControllingPassenger() { return null; }
    public Entity getRootVehicle() {
        Entity e = this;
        while (e.isPassenger()) e = e.getVehicle();
        return e;
    }
    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }
    public List<Entity> getIndirectPassengers() {
        List<Entity> out = new ArrayList<>();
        for (Entity p : passengers) { out.add(p); out.addAll(p.getIndirectPassengers()); }
        return out;
    }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }
    protected boolean canRide(Entity vehicle) { return !isShiftKeyDown() && boardingCooldown <= 0; }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use startRiding");
        // On the server the game puts a player first unless the first passenger is already one;
        // here passengers stay in boarding order, which changes getFirstPassenger.
        passengers.add(passenger);
    }
    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
        passenger.boardingCooldown = 60;
    }
    public void removeVehicle() {
        if (vehicle != null) {
            Entity v = vehicle;
            vehicle = null;
            v.removePassenger(this);
        }
    }
    public void stopRiding() { removeVehicle(); }
    public void ejectPassengers() { for (Entity p : List.copyOf(passengers)) p.stopRiding(); }
    public final void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    protected void positionRider(Entity passenger, MoveFunction callback) {
        if (!hasPassenger(passenger)) return;
        Vec3 v = getPassengerRidingPosition(passenger);
        // The game subtracts the passenger's own vehicle attachment point from this position; the
        // stub places it unadjusted.
        callback.accept(passenger, v.x, v.y, v.z);
    }
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(getPassengerAttachmentPoint(passenger, getDimensions(getPose()), 1.0f));
    }
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        return new Vec3(0, dimensions.height(), 0).yRot(-getYRot() * ((float) Math.PI / 180f));
    }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    // --- interaction ---------------------------------------------------------------
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public void playerTouch(Player player) {}
    @Nullable public ItemStack getPickResult() { return null; }

    // --- NBT ---------------------------------------------------------------------------
    @Nullable public final String getEncodeId() {
        ResourceLocation key = EntityType.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // For a passenger the game saves its vehicle's x and z instead; here the entity's own
        // position is saved.
        tag.put("Pos", newDoubleList(getX(), getY(), getZ()));
        Vec3 m = getDeltaMovement();
        tag.put("Motion", newDoubleList(m.x, m.y, m.z));
        tag.put("Rotation", newFloatList(getYRot(), getXRot()));
        tag.putFloat("FallDistance", fallDistance);
        // The game also saves air, portal cooldown, glowing, frozen ticks and visual fire; this
        // stub does not.
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround());
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // The game stores the name as JSON text; here only its plain string is kept, so styling
        // and translation are lost on load.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag attachments = serializeAttachments(registryAccess());
        if (attachments != null) tag.put(ATTACHMENTS_NBT_KEY, attachments);
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) {
                CompoundTag pt = new CompoundTag();
                String id = p.getEncodeId();
                if (id != null) { pt.putString("id", id); p.saveWithoutId(pt); list.add(pt); }
            }
            if (!list.isEmpty()) tag.put("Passengers", list);
        }
        return tag;
    }
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        // The game zeroes any motion component larger than 10 in size, clamps the position to
        // world limits and rejects non-finite values; this stub loads them as stored.
        setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        setYRot(rot.getFloat(0));
        setXRot(rot.getFloat(1));
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        customName = tag.contains("CustomName", Tag.TAG_STRING) ? Component.literal(tag.getString("CustomName")) : null;
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        tags.clear();
        ListTag tl = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < tl.size(); i++) tags.add(tl.getString(i));
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("NeoForgeData");
        if (tag.contains(ATTACHMENTS_NBT_KEY, Tag.TAG_COMPOUND)) deserializeAttachments(registryAccess(), tag.getCompound(ATTACHMENTS_NBT_KEY));
        readAdditionalSaveData(tag);
        reapplyPosition();
    }
    protected ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double d : values) list.add(DoubleTag.valueOf(d));
        return list;
    }
    protected ListTag newFloatList(float... values) {
        ListTag list = new ListTag();
        for (float f : values) list.add(FloatTag.valueOf(f));
        return list;
    }

    @Override public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, x=%.2f, y=%.2f, z=%.2f]",
                getClass().getSimpleName(), getName().getString(), id, getX(), getY(), getZ());
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
