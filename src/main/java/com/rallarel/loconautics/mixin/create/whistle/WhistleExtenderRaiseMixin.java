/*
 * Adds a RAISED block state to the steam whistle extension tube, starting at false, and when it is
 * true lifts the tube's outline and collision shape half a block up, while occlusion stays on the
 * unlifted shape. The value is not chosen here: WhistleRaiseMixin copies the base whistle's RAISED
 * onto the extensions stacked above it, so each tube follows its base.
 */
package com.rallarel.loconautics.mixin.create.whistle;

import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.rallarel.loconautics.foundation.pick.OversizeShape;
import com.simibubi.create.content.decoration.steamWhistle.WhistleExtenderBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * add RAISED to the whistle extension so it can be lifted half a block together with a raised base whistle.
 */
@Mixin(WhistleExtenderBlock.class)
public abstract class WhistleExtenderRaiseMixin extends Block implements OversizeShape {

    protected WhistleExtenderRaiseMixin(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Runs after the stock constructor, by which time createBlockStateDefinition has already added
     * RAISED, so every new extension starts unraised unless something sets it later.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void loconautics$defaultNotRaised(CallbackInfo ci) {
        registerDefaultState(defaultBlockState().setValue(BoilerAttach.RAISED, false));
    }

    /**
     * Added at HEAD alongside the stock properties; getValue or setValue of RAISED on this block
     * throws if the property is missing.
     */
    @Inject(method = "createBlockStateDefinition", at = @At("HEAD"))
    private void loconautics$addRaised(StateDefinition.Builder<Block, BlockState> builder, CallbackInfo ci) {
        builder.add(BoilerAttach.RAISED);
    }

    /** occlusion uses the shape without the raise lift. */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // This getShape call goes through loconautics$raisedShape, so a raised tube comes back
        // lifted by 0.5 and the move below undoes it, e.g. a shape spanning y 0 to 1 returned as
        // 0.5 to 1.5 becomes 0 to 1 again.
        VoxelShape shape = getShape(state, level, pos, CollisionContext.empty());
        if (!state.getValue(BoilerAttach.RAISED)) return shape;
        return shape.move(0, -0.5, 0);
    }

    /** lift the tube shape by half a block when raised. */
    @Inject(method = "getShape", at = @At("RETURN"), cancellable = true)
    private void loconautics$raisedShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        // Unraised states keep the stock shape; raised ones shift only along y, whatever side the
        // base whistle hangs from.
        if (!state.getValue(BoilerAttach.RAISED)) return;
        cir.setReturnValue(cir.getReturnValue().move(0, 0.5, 0));
    }
}
