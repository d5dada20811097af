/*
 * Defines a dyed variant of the boiler barrel that remembers its kind, colour name and an optional
 * dye. Clicking it with a dye tries to repaint it. Repainting swaps in the body block registered
 * for the same kind and the new colour, and every property value of the current state is carried
 * over to it.
 */
package com.rallarel.loconautics.content.boiler.barrel;

import com.rallarel.loconautics.common.DyedBlock;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class DyedBoilerBarrelBlock extends BoilerBarrelBlock implements DyedBlock {

    /**
     * Key passed to BoilerBlocks.dyedBody together with a colour, to look up the sibling block for
     * a repaint.
     */
    private final String kind;
    private final String colorName;
    /**
     * Null when the block was built from a bare colour name, so getColor also returns null then.
     */
    @Nullable
    private final DyeColor dye;

    public DyedBoilerBarrelBlock(Properties properties, String kind, DyeColor dye) {
        this(properties, kind, dye.getSerializedName(), dye);
    }

    public DyedBoilerBarrelBlock(Properties properties, String kind, String colorName) {
        this(properties, kind, colorName, null);
    }

    /**
     * Both public constructors end here; the colour name doubles as the name handed to the barrel
     * superclass.
     */
    private DyedBoilerBarrelBlock(Properties properties, String kind, String colorName, @Nullable DyeColor dye) {
        super(properties, colorName, false);
        this.kind = kind;
        this.colorName = colorName;
        this.dye = dye;
    }

    public String kind() {
        return kind;
    }

    @Nullable
    @Override
    public DyeColor getColor() {
        return dye;
    }

    @Override
    public BlockState paintedState(BlockState state, DyeColor dyed) {
        // The target block must define every property the current state has, because each one is
        // copied across below.
        BlockState painted = BoilerBlocks.dyedBody(kind, dyed).defaultBlockState();
        for (Property<?> property : state.getProperties()) {
            painted = copyValue(painted, state, property);
        }
        return painted;
    }

    /**
     * Binding the wildcard to a named T is what lets the value read from one state be written into
     * another with the same property.
     */
    private static <T extends Comparable<T>> BlockState copyValue(BlockState to, BlockState from, Property<T> property) {
        return to.setValue(property, from.getValue(property));
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        // The codec rebuilds the block with this instance's kind, colour name and dye, so decoded
        // blocks keep the same identity fields.
        return simpleCodec(props -> new DyedBoilerBarrelBlock(props, kind, colorName, dye));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Painting is only tried when a body block exists for this kind in the dye's colour; other
        // dyes fall through to the barrel's normal handling.
        if (stack.getItem() instanceof DyeItem item
                && BoilerBlocks.dyedBody(kind, item.getDyeColor()) != null) {
            ItemInteractionResult painted = paint(stack, state, level, pos, player);
            // A paint attempt that passes leaves the click to the superclass instead of swallowing
            // it.
            if (painted != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                return painted;
            }
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }
}
