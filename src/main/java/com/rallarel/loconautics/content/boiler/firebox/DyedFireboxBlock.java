/*
 * Firebox block bound to one kind and one dye color, which can repaint itself in place into the
 * block of the same kind in another color. Using a dye item first checks that the kind exists in
 * that dye's color, then tries paint, and a PASS result falls back to the plain firebox behavior.
 * paintedState builds the replacement by carrying every property of the current state over to the
 * other color's block, and applyPaint writes it at the same position.
 */
package com.rallarel.loconautics.content.boiler.firebox;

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
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** A {@link FireboxBlock} with a dye color fixed at its identity. The {@link #kind} names the
 * firebox regardless of the color it renders. */
public class DyedFireboxBlock extends FireboxBlock implements DyedBlock {

    /** Block update flags used when repainting in place. */
    private static final int KEEP_GROUP_FLAGS = 67;

    /**
     * Shared by every color of the same firebox; both paintedState and useItemOn look up the
     * sibling block in another color through it.
     */
    private final String kind;
    private final String colorName;
    /**
     * Null when the block is built from a color name alone, in which case getColor returns null
     * while colorName still holds the name.
     */
    @Nullable
    private final DyeColor dye;


    public DyedFireboxBlock(BlockBehaviour.Properties properties, String kind, DyeColor dye) {
        this(properties, kind, dye.getSerializedName(), dye);
    }


    public DyedFireboxBlock(BlockBehaviour.Properties properties, String kind, String colorName) {
        this(properties, kind, colorName, null);
    }


    private DyedFireboxBlock(BlockBehaviour.Properties properties, String kind, String colorName,
            @Nullable DyeColor dye) {
        super(properties);
        this.kind = kind;
        this.colorName = colorName;
        this.dye = dye;
    }


    /** The firebox this is, ignoring the color it renders. */
    public String kind() {
        return kind;
    }


    @Override
    @Nullable
    public DyeColor getColor() {
        return dye;
    }


    @Override
    public BlockState paintedState(BlockState state, DyeColor dyed) {
        // Carry every property of the current state over to the painted block.
        BlockState painted = BoilerBlocks.dyedFirebox(kind, dyed).defaultBlockState();
        for (Property<?> property : state.getProperties()) {
            // The helper's type parameter ties each property to the type of its value; with only
            // the wildcard Property<?>, setValue would not accept the value read from the old
            // state.
            painted = copyValue(painted, state, property);
        }
        return painted;
    }


    private static <T extends Comparable<T>> BlockState copyValue(BlockState to, BlockState from,
            Property<T> property) {
        return to.setValue(property, from.getValue(property));
    }


    @Override
    public void applyPaint(Level level, BlockPos pos, BlockState painted) {
        level.setBlock(pos, painted, KEEP_GROUP_FLAGS);
    }


    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec rebuilds the block with this instance's kind, colorName and dye, so decoded
        // data supplies only the block properties.
        return simpleCodec(properties -> new DyedFireboxBlock(properties, kind, colorName, dye));
    }


    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Paint only when this kind of firebox exists in the dye's color; otherwise fall through.
        if (stack.getItem() instanceof DyeItem item && BoilerBlocks.dyedFirebox(kind, item.getDyeColor()) != null) {
            ItemInteractionResult painted = paint(stack, state, level, pos, player);
            // A PASS from paint means nothing was painted, so the normal firebox interaction still
            // runs.
            if (painted != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                return painted;
            }
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }
}
