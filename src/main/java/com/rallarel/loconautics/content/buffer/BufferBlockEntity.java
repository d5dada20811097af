package com.rallarel.loconautics.content.buffer;

import com.rallarel.loconautics.common.copycat.CopycatBlockLogic;
import com.rallarel.loconautics.common.copycat.CopycatMaterialHolder;
import com.rallarel.loconautics.common.copycat.CopycatMaterialStore;
import com.rallarel.loconautics.common.copycat.CopycatPlacement;
import com.simibubi.create.api.schematic.nbt.PartialSafeNBT;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Buffer spring block. The physics tick computes pushDepth, and the server tick smooths it into
 * compressionPixels, which is saved and synced for rendering.
 */
public class BufferBlockEntity extends SmartBlockEntity implements PartialSafeNBT, BlockEntitySubLevelActor, CopycatMaterialHolder {

    private final CopycatMaterialStore copycat = new CopycatMaterialStore(this);

    /** Partner buffer's sublevel from the pair scan, or null when unpaired. */
    @Nullable
    private transient UUID contactSubLevelId;
    /**
     * Partner block position in the partner sublevel's local frame. It is always set together with
     * contactSubLevelId.
     */
    @Nullable
    private transient BlockPos contactLocalPos;

    /** Spring penetration (blocks), written by the physics tick and read by the server tick. */
    private transient volatile double pushDepth;

    /** Smoothed depth (blocks), quantized to the 1/64 block compression sync grid. */
    private transient double smoothDepth;

    /** Consecutive scans without a partner; the contact is dropped after five. */
    private transient int contactMisses;

    /** Current compression in pixels, synced to the client and read by the renderer. */
    private float compressionPixels;

    /** Smoothed display extension (px); NaN until first rendered. */
    private transient float shown = Float.NaN;
    /**
     * Game time (ticks plus partial tick) of the last easing step. It stays NaN until the second
     * render call.
     */
    private transient double shownClock = Double.NaN;

    public BufferBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public CopycatMaterialStore copycat() {
        return this.copycat;
    }

    public net.neoforged.neoforge.client.model.data.ModelData getModelData() {
        return CopycatBlockLogic.modelData(this.copycat);
    }

    public net.minecraft.world.phys.AABB getRenderBoundingBox() {
        // ONE_AND_HALF reaches a full block past the cell, so a two-block margin keeps the head
        // from being culled.
        return new net.minecraft.world.phys.AABB(this.getBlockPos()).inflate(2.0);
    } // extension sticks out past the cell

    public Direction facing() {
        return this.getBlockState().getValue(BufferBlock.FACING);
    }

    public BufferSize size() {
        return this.getBlockState().getValue(BufferSize.SIZE);
    }

    /** Spring tip in sublevel-local coordinates. */
    public org.joml.Vector3d tipLocal() {
        Direction facing = this.facing();
        // Only X and Z move with facing. For example, FULL facing north gives out = 0.5, so the
        // tip sits at z + 0.5 - 0.5, on the block's north face.
        double out = this.size().extensionBlocks();
        return new org.joml.Vector3d(
                this.getBlockPos().getX() + 0.5 + facing.getStepX() * out - 0.0,
                this.getBlockPos().getY() + BufferTuning.HEAD_HEIGHT + this.getBlockState().getValue(CopycatPlacement.PLACEMENT).blocks(),
                this.getBlockPos().getZ() + 0.5 + facing.getStepZ() * out);
    }

    /** Exponentially eases the displayed extension toward the real one (extension minus compression). Render thread. */
    public float shownExtensionPixels(float partialTicks) {
        float target = this.size().extensionPixels() - this.compressionPixels;
        // no level or first call: snap to the target
        if (this.level == null || Float.isNaN(this.shown)) {
            this.shown = target;
        } else {
            double now = this.level.getGameTime() + partialTicks;
            // Clamped at zero so a clock going backward never reverses the easing. The first timed
            // call has dt 0 and only starts the clock.
            double dt = Double.isNaN(this.shownClock) ? 0.0 : Math.max(0.0, now - this.shownClock);
            this.shownClock = now;
            // The rate is 1.4 per tick, scaled by elapsed time so frame rate does not change the
            // speed. One tick closes about 75% of the gap.
            this.shown += (target - this.shown) * (float) (1.0 - Math.exp(-dt * BufferTuning.DISPLAY_LERP * 4.0));
        }
        return Math.max(0.0f, this.shown);
    }

    // ---- pair contact ----

    /**
     * Set by the pair scanner. A null partner only clears the contact after five consecutive misses,
     * and then also resets the push depth.
     */
    void setContact(@Nullable UUID subLevelId, @Nullable BlockPos localPos) {
        if (subLevelId == null) {
            // Misses are counted only while a contact exists. When already unpaired, every null
            // call falls through and zeroes pushDepth, which the next physics tick refills from
            // pressWorld.
            if (this.contactSubLevelId != null && ++this.contactMisses < BufferTuning.CONTACT_MISSES) {
                return; // tolerate short scan misses
            }
            this.pushDepth = 0.0;
        }
        // Any partner, even a different one, restarts the miss count.
        this.contactMisses = 0;
        this.contactSubLevelId = subLevelId;
        this.contactLocalPos = localPos;
    }

    @Nullable
    UUID contactSubLevelId() {
        return this.contactSubLevelId;
    }

    @Nullable
    BlockPos contactLocalPos() {
        return this.contactLocalPos;
    }

    /** Server tick: smooth the push depth, quantize it to the sync grid and resync on change. */
    void syncCompression() {
        // Half the push depth, capped at the tip's extension so compression never exceeds it. For
        // example, FULL caps at 0.5, and a push of 0.4 gives 0.2.
        double target = Math.min(this.pushDepth * 0.5, this.size().extensionBlocks());
        // Rises fast (half the gap per tick) and eases back slower (12% per tick).
        this.smoothDepth += (target - this.smoothDepth) * (target > this.smoothDepth ? BufferTuning.ATTACK : BufferTuning.RELEASE);
        // This is half a grid step. Snapping here lets the decay reach exactly zero instead of
        // approaching it forever.
        if (this.smoothDepth < 1.0 / 128.0) {
            this.smoothDepth = 0.0;
        }
        // For example, 0.2 blocks is 12.8 grid steps, which rounds to 13, giving 13/64 blocks or
        // 3.25 px. A packet goes out only when this grid value changes.
        float quantized = (float) (Math.round(this.smoothDepth / BufferTuning.COMPRESSION_STEP) * BufferTuning.COMPRESSION_STEP * 16.0);
        if (quantized != this.compressionPixels) {
            this.compressionPixels = quantized;
            this.setChanged();
            this.sendData();
        }
    }

    // ---- physics: the physics tick writes pushDepth, the server tick reads and syncs it ----

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // Read once so the null check and the uses below see the same pair, even if the server
        // tick replaces it meanwhile.
        UUID partnerId = this.contactSubLevelId;
        BlockPos partnerPos = this.contactLocalPos;
        if (partnerId == null || partnerPos == null) {
            this.pushDepth = BufferSpring.pressWorld(subLevel, handle, this, timeStep);
            return;
        }
        // only one side of the pair applies the push
        if (subLevel.getUniqueId().compareTo(partnerId) >= 0) {
            return;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(subLevel.getLevel());
        if (container == null || !(container.getSubLevel(partnerId) instanceof ServerSubLevel partnerSub)
                || partnerSub.isRemoved() || partnerSub == subLevel) {
            // partner sublevel missing or removed
            this.pushDepth = 0.0;
            return;
        }
        // partner block entity may be gone or not a buffer
        if (!(partnerSub.getLevel().getBlockEntity(partnerPos) instanceof BufferBlockEntity partnerBe)) {
            this.pushDepth = 0.0;
            return;
        }
        RigidBodyHandle partnerHandle = RigidBodyHandle.of(partnerSub);
        if (partnerHandle == null || !partnerHandle.isValid()) {
            this.pushDepth = 0.0;
            return;
        }

        double depth = BufferSpring.pressPair(subLevel, handle, this, partnerSub, partnerHandle, partnerBe, timeStep);
        this.pushDepth = depth;
        partnerBe.pushDepth = depth;
        // wake the partner when pushed, unless it is held
        if (depth > 0.0 && !BufferSpring.held(partnerSub)) {
            container.physicsSystem().getPipeline().wakeUp(partnerSub);
        }
    }

    // ---- geometry helpers for the partner-pairing scanner ----

    /** World point of the spring tip. */
    static org.joml.Vector3d worldTip(ServerSubLevel sub, BufferBlockEntity be) {
        return sub.logicalPose().transformPosition(be.tipLocal());
    }

    /** Horizontal unit vector the spring points along, in world space. */
    static org.joml.Vector3d worldOutward(ServerSubLevel sub, BufferBlockEntity be) {
        Direction facing = be.facing();
        org.joml.Vector3d out = new org.joml.Vector3d(facing.getStepX(), 0.0, facing.getStepZ());
        // The vector is built horizontal in the local frame, so after rotation it tilts with the
        // sublevel's pose.
        return sub.logicalPose().transformNormal(out, out).normalize();
    }

    /** World vector taken into a sublevel's local frame (rotation only). */
    static org.joml.Vector3d localOf(ServerSubLevel sub, org.joml.Vector3dc worldDirection) {
        // The conjugate undoes the orientation's rotation. The input is copied so the caller's
        // vector stays unchanged.
        return new org.joml.Quaterniond(sub.logicalPose().orientation()).conjugate().transform(new org.joml.Vector3d(worldDirection));
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Written for saves and client packets alike. writeSafe leaves it out.
        tag.putFloat("Compression", this.compressionPixels);
        this.copycat.write(tag, registries);
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
        this.copycat.writeSafe(tag, registries);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // An absent tag reads as 0, meaning no compression.
        this.compressionPixels = tag.getFloat("Compression");
        this.copycat.read(tag, registries, clientPacket);
    }
}
