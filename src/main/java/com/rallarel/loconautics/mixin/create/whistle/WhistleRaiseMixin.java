/*
 * Adds a RAISED block state to the steam whistle, decided once at placement by asking
 * BoilerAttach.raisedOn about the block the whistle is attached to, so whistles on other blocks
 * stay at false. When raised, the outline and collision shape move half a block away from the
 * attached side, while occlusion uses that shape moved back into its block. After the whistle
 * grows through incrementSize, the base's RAISED value is copied to the extension blocks stacked
 * above it, which WhistleExtenderRaiseMixin reads to lift the tubes.
 */
package com.rallarel.loconautics.mixin.create.whistle;

import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.rallarel.loconautics.foundation.pick.OversizeShape;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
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
 * raise the steam whistle on a boiler. adds a RAISED state that is set at placement from
 * BoilerAttach.raisedOn, so whistles elsewhere keep stock behaviour.
 */
@Mixin(WhistleBlock.class)
public abstract class WhistleRaiseMixin extends Block implements OversizeShape {

    protected WhistleRaiseMixin(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Registered at HEAD with the stock properties; the constructor injection below and every
     * RAISED read need it present.
     */
    @Inject(method = "createBlockStateDefinition", at = @At("HEAD"))
    private void loconautics$addRaised(StateDefinition.Builder<Block, BlockState> builder, CallbackInfo ci) {
        builder.add(BoilerAttach.RAISED);
    }

    /**
     * Runs after the stock constructor so the default state, and any state built from it, starts
     * with RAISED set to false.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void loconautics$defaultNotRaised(CallbackInfo ci) {
        registerDefaultState(defaultBlockState().setValue(BoilerAttach.RAISED, false));
    }

    /** raise at placement when the attached host calls for it. */
    @Inject(method = "getStateForPlacement", at = @At("RETURN"), cancellable = true)
    private void loconautics$raiseOnBoiler(BlockPlaceContext context, CallbackInfoReturnable<BlockState> cir) {
        BlockState state = cir.getReturnValue();
        // A null result means the stock code refused the placement; it is passed on unchanged.
        if (state == null) return;
        // The attached side is read from the stock state, so raisedOn checks the same side the
        // whistle will hang from.
        Direction attached = WhistleBlock.getAttachedDirection(state);
        cir.setReturnValue(state.setValue(BoilerAttach.RAISED,
                BoilerAttach.raisedOn(context.getLevel(), context.getClickedPos(), attached)));
    }

    /** move the shape half a block away from the attached side when raised. */
    @Inject(method = "getShape", at = @At("RETURN"), cancellable = true)
    private void loconautics$raisedShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        if (!state.getValue(BoilerAttach.RAISED)) return;
        // The offset is half the outward unit step: attached DOWN gives out UP and a move of (0,
        // 0.5, 0); attached NORTH gives out SOUTH and a move of (0, 0, 0.5).
        Direction out = WhistleBlock.getAttachedDirection(state).getOpposite();
        cir.setReturnValue(cir.getReturnValue().move(out.getStepX() * 0.5, out.getStepY() * 0.5, out.getStepZ() * 0.5));
    }

    /** occlusion uses the shape moved back toward the attached side, undoing the raise lift. */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // This getShape call returns the injected, already shifted shape; moving by half the
        // attached direction cancels the outward shift, e.g. attached DOWN is lifted by +0.5 and
        // then moved by -0.5 here.
        VoxelShape shape = getShape(state, level, pos, CollisionContext.empty());
        if (!state.getValue(BoilerAttach.RAISED)) return shape;
        Direction in = WhistleBlock.getAttachedDirection(state);
        return shape.move(in.getStepX() * 0.5, in.getStepY() * 0.5, in.getStepZ() * 0.5);
    }

    /**
     * Upper bound on how many blocks above the base the extension loop inspects.
     */
    private static final int MAX_EXTENSIONS = 7;

    /** after incrementSize, match each extension above the base to the base's RAISED value. */
    @Inject(method = "incrementSize", at = @At("RETURN"))
    private static void loconautics$matchExtensions(LevelAccessor level, BlockPos pos, CallbackInfo ci) {
        // pos is the base whistle position given to incrementSize; a block there without RAISED is
        // left alone.
        BlockState base = level.getBlockState(pos);
        if (!base.hasProperty(BoilerAttach.RAISED)) return;
        boolean raised = base.getValue(BoilerAttach.RAISED);
        for (int i = 1; i <= MAX_EXTENSIONS; i++) {
            BlockPos at = pos.above(i);
            BlockState state = level.getBlockState(at);
            // The walk stops at the first block above that is not an extension, so only the
            // unbroken stack directly over the base is updated.
            if (!AllBlocks.STEAM_WHISTLE_EXTENSION.has(state)) return;
            // Only mismatched extensions are rewritten, avoiding needless block updates; flag 3
            // notifies neighbours and sends the change to clients.
            if (state.getValue(BoilerAttach.RAISED) != raised)
                level.setBlock(at, state.setValue(BoilerAttach.RAISED, raised), 3);
        }
    }
}
