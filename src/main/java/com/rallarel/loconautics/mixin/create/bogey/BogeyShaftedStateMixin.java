/*
 * Gives Create bogey blocks an extra SHAFTED boolean state. The property is added while the state
 * definition is built, set to false in the default state, and carried over wherever the bogey
 * copies its properties. When a shafted bogey is removed, the shaft along its axis is relinked.
 */
package com.rallarel.loconautics.mixin.create.bogey;

import com.rallarel.loconautics.content.bearingaxle.BogeyShaft;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the {@code SHAFTED} state to bogeys. It defaults to false and is copied along with the
 * bogey's other properties.
 */
@Mixin(value = AbstractBogeyBlock.class, remap = false)
public abstract class BogeyShaftedStateMixin extends Block {

    /**
     * Present only so the mixin can extend Block and call its protected state methods. Mixin does
     * not merge this constructor into the target.
     */
    protected BogeyShaftedStateMixin(Properties properties) {
        super(properties);
    }

    @Inject(method = "createBlockStateDefinition", at = @At("HEAD"))
    private void loconautics$addShafted(StateDefinition.Builder<Block, BlockState> builder, CallbackInfo ci) {
        // The Block constructor builds the state definition, so SHAFTED already exists when the
        // constructor-tail injection below sets its value.
        builder.add(BogeyShaft.SHAFTED);
    }

    /**
     * Runs after the bogey's own constructor has registered its default state. That way this call
     * adjusts that default instead of being replaced by it.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void loconautics$defaultNotShafted(CallbackInfo ci) {
        // setValue would throw if SHAFTED were not in the definition, which is why the property
        // must be added first.
        registerDefaultState(defaultBlockState().setValue(BogeyShaft.SHAFTED, false));
    }

    @Inject(method = "propertiesToCopy", at = @At("RETURN"), cancellable = true)
    private void loconautics$copyShafted(CallbackInfoReturnable<List<Property<?>>> cir) {
        // The returned list is copied into a new ArrayList, so adding works whether or not the
        // original list can be changed.
        List<Property<?>> copied = new ArrayList<>(cir.getReturnValue());
        copied.add(BogeyShaft.SHAFTED);
        cir.setReturnValue(copied);
    }

    /**
     * Removing a shafted bogey relinks the shaft along its horizontal axis.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The base removal runs first, and only then is the shaft relinked.
        super.onRemove(state, level, pos, newState, moved);
        // a bogey replaced by the same block is not a removal
        if (BogeyShaft.isShafted(state) && !newState.is(this)) {
            // The axis is read from the removed state, because the position now holds newState.
            BogeyShaft.relink(level, pos, state.getValue(BlockStateProperties.HORIZONTAL_AXIS));
        }
    }
}
