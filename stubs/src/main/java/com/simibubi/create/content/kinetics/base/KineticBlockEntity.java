// Stand-in for Create: com.simibubi.create.content.kinetics.base.KineticBlockEntity.
package com.simibubi.create.content.kinetics.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A rotating block entity: its speed, where the rotation comes from, and its network's stress and capacity. */
public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    /**
     * One static map holds every network of every level here, keyed only by id; Create keeps
     * networks per level in its torque propagator, so in this stub ids from two levels could share
     * an entry.
     */
    private static final Map<Long, KineticNetwork> NETWORKS = new HashMap<>();

    protected float speed;
    public BlockPos source;
    public Long network;
    public boolean updateSpeed = true;
    public KineticEffectHandler effects;
    protected float capacity;
    protected float stress;
    protected boolean overStressed;
    protected float lastStressApplied;
    protected float lastCapacityProvided;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        effects = new KineticEffectHandler(this);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** A new or changed block joins the rotation of its neighbours on its next tick. */
    @Override
    public void tick() {
        super.tick();
        effects.tick();
        if (updateSpeed && level != null && !level.isClientSide) {
            updateSpeed = false;
            attachKinetics();
        }
    }

    /** A block gone for good stops what it drove. */
    @Override
    public void remove() {
        super.remove();
        detachKinetics();
    }

    public float getSpeed() {
        return overStressed ? 0 : getTheoreticalSpeed();
    }

    public float getTheoreticalSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getGeneratedSpeed() {
        return 0;
    }

    public boolean hasSource() {
        return source != null;
    }

    /** Forgets the source and stops; the block then leaves its network. */
    public void removeSource() {
        float prev = speed;
        source = null;
        speed = 0;
        detachKinetics();
        if (prev != 0)
            onSpeedChanged(prev);
    }

    public boolean hasNetwork() {
        return network != null;
    }

    public void setNetwork(Long networkIn) {
        if (network != null && network.equals(networkIn))
            return;
        if (network != null)
            getOrCreateNetwork().remove(this);
        network = networkIn;
        if (networkIn != null)
            getOrCreateNetwork().add(this);
    }

    public KineticNetwork getOrCreateNetwork() {
        return network == null ? null : NETWORKS.computeIfAbsent(network, KineticNetwork::new);
    }

    /** Joins the rotation of the blocks around: the group settles again with this block in it. */
    public void attachKinetics() {
        if (level != null && !level.isClientSide)
            RotationPropagator.handleAdded(level, worldPosition, this);
    }

    /** Leaves its network and the rotation of the blocks around: this block and what it drove stop. */
    public void detachKinetics() {
        setNetwork(null);
        if (level != null && !level.isClientSide)
            RotationPropagator.handleRemoved(level, worldPosition, this);
    }

    public void clearKineticInformation() {
        speed = 0;
        source = null;
        network = null;
        overStressed = false;
        stress = 0;
        capacity = 0;
        lastStressApplied = 0;
        lastCapacityProvided = 0;
    }

    /** Impact per RPM, from the block's registered stress value. */
    public float calculateStressApplied() {
        lastStressApplied = (float) BlockStressValues.getImpact(getBlockState().getBlock());
        return lastStressApplied;
    }

    /** Capacity per RPM, from the block's registered stress value. */
    public float calculateAddedStressCapacity() {
        lastCapacityProvided = (float) BlockStressValues.getCapacity(getBlockState().getBlock());
        return lastCapacityProvided;
    }

    public void updateFromNetwork(float maxStress, float currentStress) {
        capacity = maxStress;
        stress = currentStress;
        boolean wasOver = overStressed;
        overStressed = maxStress < currentStress;
        if (!wasOver && overStressed)
            effects.triggerOverStressedEffect();
        if (wasOver != overStressed)
            sendData();
    }

    public boolean isOverStressed() {
        return overStressed;
    }

    public void onSpeedChanged(float previousSpeed) {
        if (Math.signum(previousSpeed) != Math.signum(speed))
            effects.queueRotationIndicators();
    }

    /** Speed ratio from this block to a connected one; 0 means no custom connection. */
    public float propagateRotationTo(KineticBlockEntity target, BlockState stateFrom, BlockState stateTo, BlockPos diff,
                                     boolean connectedViaAxes, boolean connectedViaCogs) {
        return 0;
    }

    /** Adds the places beyond its six sides the block passes rotation to: a cog's corners around its axis. */
    public List<BlockPos> addPropagationLocations(IRotate block, BlockState state, List<BlockPos> neighbours) {
        if (!canPropagateDiagonally(block, state))
            return neighbours;
        Direction.Axis axis = block.getRotationAxis(state);
        for (Direction a : Direction.values())
            for (Direction b : Direction.values())
                if (a.getAxis() != axis && b.getAxis() != axis && a.getAxis().ordinal() < b.getAxis().ordinal())
                    neighbours.add(getBlockPos().relative(a).relative(b));
        return neighbours;
    }

    /** Whether the block also meshes with cogs at its corners: a cog does. */
    protected boolean canPropagateDiagonally(IRotate block, BlockState state) {
        // Any ICogWheel block propagates diagonally here; Create checks for a small cog, so large
        // cogs here also reach the four corner positions.
        return block instanceof ICogWheel;
    }

    public boolean isCustomConnection(KineticBlockEntity other, BlockState state, BlockState otherState) {
        return false;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        if (overStressed) {
            tooltip.add(Component.translatable("create.gui.stressometer.overstressed"));
            return true;
        }
        return false;
    }

    @Override
    protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        compound.putFloat("Speed", speed);
        if (source != null)
            compound.putLong("Source", source.asLong());
        if (network != null) {
            CompoundTag net = new CompoundTag();
            net.putLong("Id", network);
            net.putFloat("Stress", stress);
            net.putFloat("MaxStress", capacity);
            compound.put("Network", net);
        }
        super.write(compound, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        speed = compound.getFloat("Speed");
        source = compound.contains("Source") ? BlockPos.of(compound.getLong("Source")) : null;
        if (compound.contains("Network")) {
            CompoundTag net = compound.getCompound("Network");
            network = net.getLong("Id");
            stress = net.getFloat("Stress");
            capacity = net.getFloat("MaxStress");
            overStressed = capacity < stress;
        } else {
            network = null;
        }
        super.read(compound, registries, clientPacket);
    }

    /** Replaces the block state, keeping the kinetic block entity when the new state holds one. */
    public static void switchToBlockState(Level world, BlockPos pos, BlockState state) {
        if (world.isClientSide)
            return;
        // This stub detaches on every switch, copies speed and source into the new state's entity
        // and reattaches; Create leaves an identical state alone, detaches only when the states
        // are not kinetically equivalent, and flags a generator to re-activate instead of copying
        // fields.
        if (world.getBlockEntity(pos) instanceof KineticBlockEntity kbe) {
            kbe.detachKinetics();
            world.setBlock(pos, state, 3);
            if (world.getBlockEntity(pos) instanceof KineticBlockEntity updated) {
                updated.speed = kbe.speed;
                updated.source = kbe.source;
                updated.attachKinetics();
            }
            return;
        }
        world.setBlock(pos, state, 3);
    }

    /** Signed speed seen from a face: positive facing along the positive axis. */
    public static float convertToDirection(float axisSpeed, Direction d) {
        return d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? axisSpeed : -axisSpeed;
    }

    /** Blocks per tick moved by a surface turning at the given RPM with radius 1/2. */
    public static float convertToLinear(float speed) {
        return speed / 512f;
    }

    /** Degrees per tick for the given RPM. */
    public static float convertToAngular(float speed) {
        return speed * 3 / 10f;
    }
}
