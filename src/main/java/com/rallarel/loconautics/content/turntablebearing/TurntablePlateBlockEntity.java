/*
 * Block entity of the plate, holding the bearing block entity that owns it. On each physics step
 * of the plate's body it asks the bearing to refresh its servo coefficients. When it is removed on
 * the server without beforeAssembly having been called first, it sets assembleNextTick on an
 * assembled bearing. The bearing must therefore call beforeAssembly before it removes or moves the
 * plate itself, or its own removal would flag it again.
 */
package com.rallarel.loconautics.content.turntablebearing;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The plate's link back to its bearing. The bearing sets it on assembly and again after loading
 * ({@code associatePlateWithParent}); breaking the plate by hand makes the bearing disassemble.
 */
public class TurntablePlateBlockEntity extends SmartBlockEntity implements BlockEntitySubLevelActor {

    /**
     * Not saved by this class; null until setParent, and while null the physics step and removal
     * do nothing.
     */
    @Nullable
    private TurntableBearingBlockEntity parent;
    /** Set when the bearing itself removes the plate, so the removal does not loop back to it. */
    private boolean assembling;

    public TurntablePlateBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * No behaviours: the plate only relays calls to its bearing.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void setParent(TurntableBearingBlockEntity parent) {
        this.parent = parent;
    }

    /**
     * The plate's body steps while the plate is assembled, wherever its bearing stands (in the world
     * or on a body), so each physics step gives the rotary constraint its motor goal and gains here.
     */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // Skipped while there is no bearing or the bearing has been removed.
        if (parent != null && !parent.isRemoved())
            parent.updateServoCoefficients();
    }

    /** The bearing is about to remove or move this plate itself. */
    public void beforeAssembly() {
        // Nothing in this class clears the flag, so it lasts as long as this instance.
        assembling = true;
    }

    @Override
    public void remove() {
        super.remove();
        // Nothing is reported for a client copy, a block entity without a level, or a removal the
        // bearing started.
        if (level == null || level.isClientSide || assembling)
            return;
        // Broken by other means: the bearing lets the rest of the plate go on its next tick.
        if (parent != null && !parent.isRemoved() && parent.isAssembled())
            parent.assembleNextTick = true;
    }
}
