// Stand-in for Minecraft: net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.EntityCapability;
import org.jetbrains.annotations.Nullable;

/** A thing in a level with a position, a motion, a box and an id. */
public abstract class Entity implements CommandSource, EntityMovementExtension {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Vec3 lastPosition = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb;
    private boolean onGround;
    public boolean hurtMarked;
    protected float fallDistance;
    protected int tickCount;
    private int remainingFireTicks;
    private int portalCooldown;
    private @Nullable RemovalReason removalReason;
    private @Nullable Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private @Nullable CompoundTag persistentData;
    private @Nullable SubLevel trackingSubLevel;
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = type.getDimensions().makeBoundingBox(position);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    /** One tick: remembers where it was, stands on the ground when a block's collision box is right under its feet, and burns down fire and portal cooldown. */
    public void tick() {
        tickCount++;
        lastPosition = position;
        // Minecraft sets onGround while moving the entity, not by probing a thin box under its
        // feet each tick as this stub does.
        onGround = level.getBlockCollisions(this, new AABB(bb.minX, bb.minY - 1.0E-3, bb.minZ, bb.maxX, bb.minY, bb.maxZ))
                .iterator().hasNext();
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        if (portalCooldown > 0) {
            portalCooldown--;
        }
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    /** A client's copy takes the id the server gave the entity, so packets naming it find it. */
    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    // Position and motion.

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = type.getDimensions().makeBoundingBox(position);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.lastPosition = position;
        setYRot(yRot);
        setXRot(xRot);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    /** The movement over the last tick. */
    public Vec3 getKnownMovement() {
        return position.subtract(lastPosition);
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        // Minecraft stores the pitch as given; this stub clamps it, so 100 becomes 90 and -450
        // becomes -90 after the modulo.
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F));
    }

    public float getViewXRot(float partialTick) {
        // The partial tick is ignored here; Minecraft blends from the previous tick's pitch unless
        // it is 1.
        return getXRot();
    }

    public Direction getDirection() {
        return Direction.from2DDataValue((int) Math.floor(getYRot() / 90.0 + 0.5) & 3);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getYRot());
    }

    /** The unit vector looking along the pitch and yaw, both in degrees. */
    public final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB box) {
        this.bb = box;
    }

    public float getBbHeight() {
        return type.getDimensions().height();
    }

    public float getEyeHeight() {
        return type.getDimensions().height() * 0.85F;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        // Ignores the partial tick; Minecraft blends from the previous tick's position.
        return getEyePosition();
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public boolean onGround() {
        return onGround;
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0F;
    }

    public boolean isInWater() {
        // Any fluid at the block counts here, lava too; Minecraft reports a water-contact flag it
        // updates each tick.
        return !level.getFluidState(blockPosition()).isEmpty();
    }

    public boolean isPushedByFluid() {
        return true;
    }

    public boolean isShiftKeyDown() {
        // Always false here, as is isSprinting; Minecraft reads both from the entity's synced
        // shared flags.
        return false;
    }

    public boolean isSprinting() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    // Fire, damage and removal.

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        if (!type.fireImmune()) {
            setRemainingFireTicks(Math.max(remainingFireTicks, (int) Math.floor(seconds * 20.0F)));
        }
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0 && !type.fireImmune();
    }

    /** Takes damage; a plain entity has no health and only notes the hit. */
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved()) {
            return false;
        }
        hurtMarked = true;
        // Returns true for the hit; Minecraft's base Entity marks it hurt but returns false.
        return true;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        // Minecraft also tells the level's callback, which takes the entity out of the level; this
        // stub does not.
        stopRiding();
        new ArrayList<>(passengers).forEach(Entity::stopRiding);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void setPortalCooldown() {
        this.portalCooldown = 300;
    }

    public boolean canChangeDimensions(Level from, Level to) {
        return isAlive();
    }

    /** Moves the entity into the transition's level at its position, speed and rotation. */
    public @Nullable Entity changeDimension(DimensionTransition transition) {
        if (isRemoved()) {
            return null;
        }
        Level to = transition.newLevel();
        stopRiding();
        remove(RemovalReason.CHANGED_DIMENSION);
        // The same object moves over with its removal cleared; Minecraft creates a fresh copy in
        // the new level for non-player entities and leaves the old one removed.
        removalReason = null;
        setLevel(to);
        moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        to.addFreshEntity(this);
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    // A player's use on this entity.

    /** The player used a hand on this entity; a plain entity does nothing with it. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** The player used a hand on a point of this entity (relative to its position); a plain entity does nothing with it. */
    public InteractionResult interactAt(Player player, Vec3 vec, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // Riding.

    public @Nullable Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    /** Mounts the vehicle; forced mounting skips the vehicle's own say, which a plain entity does not have. */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || this.vehicle == vehicle) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // Names and messages.

    public Component getName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    public <T> @Nullable T getCapability(EntityCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    /** The Sable sub-level this entity moves with, if any. */
    @Override
    public @Nullable SubLevel sable$getTrackingSubLevel() {
        return trackingSubLevel;
    }

    @Override
    public void sable$setTrackingSubLevel(@Nullable SubLevel subLevel) {
        this.trackingSubLevel = subLevel;
    }

    /** Extra data kept with the entity by mods. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    @Override
    public void sendSystemMessage(Component message) {
    }

    @Override
    public boolean acceptsSuccess() {
        return false;
    }

    @Override
    public boolean acceptsFailure() {
        return false;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", " + position + "]";
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
