package com.rallarel.loconautics.mixin.create.link;

import com.rallarel.loconautics.content.controls.panel.PanelLink;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the panel skin property to the redstone link block, defaulting to the normal skin. A link in
 * its panel state renders invisible; only the render shape changes, so collision and interaction stay
 * those of the normal link.
 */
@Mixin(value = RedstoneLinkBlock.class, remap = false)
public abstract class RedstoneLinkPanelSkinMixin extends Block {

    /**
     * Never called; it exists only to satisfy the Block constructor.
     */
    private RedstoneLinkPanelSkinMixin(BlockBehaviour.Properties properties) { super(properties); }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void loconautics$defaultToVanillaSkin(BlockBehaviour.Properties properties, CallbackInfo ci) {
        // createBlockStateDefinition has already run inside the Block constructor, so SKIN exists
        // on the state here; setValue would throw on a state without it. Starting from the current
        // default keeps Create's other property values.
        registerDefaultState((BlockState) defaultBlockState().setValue((Property) PanelLink.SKIN, false));
    }

    @Inject(method = "createBlockStateDefinition", at = @At("TAIL"))
    private void loconautics$addSkin(StateDefinition.Builder<Block, BlockState> builder, CallbackInfo ci) {
        // Added at TAIL, so Create's own properties are registered first.
        builder.add(new Property[]{(Property) PanelLink.SKIN});
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Every state that is not a panel renders as a normal model.
        return PanelLink.isPanel(state) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }
}
