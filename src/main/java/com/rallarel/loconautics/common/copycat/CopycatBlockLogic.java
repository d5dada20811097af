package com.rallarel.loconautics.common.copycat;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllTags;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.decoration.copycat.CopycatModel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/**
 * Shared copycat behaviour for blocks whose block entity holds a
 * {@link CopycatMaterialStore}: material acceptance, consumption bookkeeping,
 * placement cycling and face-aligned chains.
 */
public final class CopycatBlockLogic {

    private CopycatBlockLogic() {}

    /* Placement & support */

    /** Whether the block behind has a non-empty support face on the given side. */
    public static boolean hasSupportBehind(LevelReader level, BlockPos pos, Direction clickedFace) {
        BlockPos behind = pos.relative(clickedFace.getOpposite());
        BlockState behindState = level.getBlockState(behind);
        // The block behind is the one the clicked face belongs to, so its face on the clicked side
        // is checked. For example, clicking UP checks the top face of the block below.
        return !behindState.getBlockSupportShape(level, behind).getFaceShape(clickedFace).isEmpty();
    }

    /* Model data */

    public static ModelData modelData(CopycatMaterialStore material) {
        // The copycat model reads the material from this property to choose what to render.
        return ModelData.builder()
            .with(CopycatModel.MATERIAL_PROPERTY, material.material())
            .build();
    }

    /** The material store of the block entity at {@code pos}, if it has one. */
    @Nullable
    public static CopycatMaterialStore storeAt(LevelAccessor level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof CopycatMaterialHolder holder
            ? holder.copycat()
            : null;
    }

    /* Material acceptance */

    /**
     * The state a stack would apply as material, or {@code null} if it isn't
     * accepted. Blocks in the copycat allow tag always pass; otherwise denied,
     * block-entity and stair blocks, and anything that isn't a full solid cube
     * are rejected. With a face given, directional properties are aligned to it.
     */
    @Nullable
    public static BlockState acceptedMaterial(Level level, BlockPos pos, ItemStack stack, @Nullable Direction face) {
        // Non-block items are rejected, and so are copycat blocks, so a copycat can never wear
        // another copycat.
        if (!(stack.getItem() instanceof BlockItem blockItem) || blockItem.getBlock() instanceof CopycatBlock) return null;

        Block block = blockItem.getBlock();

        BlockState material = block.defaultBlockState();

        // The allow tag skips every later check, including the deny tag.
        if (!AllTags.AllBlockTags.COPYCAT_ALLOW.matches(block)) {
            if (AllTags.AllBlockTags.COPYCAT_DENY.matches(block)) return null;
            if (block instanceof EntityBlock || block instanceof StairBlock) return null;

            VoxelShape shape = material.getShape(level, pos);
            // Only the bounding box has to equal a full cube, and the block must also have some
            // collision shape.
            if (shape.isEmpty() || !shape.bounds().equals(Shapes.block().bounds()) || material.getCollisionShape(level, pos).isEmpty())
                return null;
        }

        // With no face, the block's default state is used as is.
        if (face == null)
            return material;

        /* Align the material's directional properties with the face. */
        Direction.Axis faceAxis = face.getAxis();
        if (material.hasProperty(BlockStateProperties.FACING))
            material = material.setValue(BlockStateProperties.FACING, face);
        // HORIZONTAL_FACING cannot hold UP or DOWN, and setValue throws on a value the property
        // lacks, so vertical faces leave it alone.
        if (material.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && faceAxis != Direction.Axis.Y)
            material = material.setValue(BlockStateProperties.HORIZONTAL_FACING, face);

        if (material.hasProperty(BlockStateProperties.AXIS))
            material = material.setValue(BlockStateProperties.AXIS, face.getAxis());
        // The same applies here: HORIZONTAL_AXIS has no Y.
        if (material.hasProperty(BlockStateProperties.HORIZONTAL_AXIS) && faceAxis != Direction.Axis.Y)
            material = material.setValue(BlockStateProperties.HORIZONTAL_AXIS, face.getAxis());

        return material;
    }

    public static ItemInteractionResult useItemOn(ItemStack stack, Level level, BlockPos pos, @Nullable Player player,
        Direction face) {
        CopycatMaterialStore copycat = storeAt(level, pos);
        // If there is no store or no player, material stays null and the interaction passes.
        BlockState material = copycat != null && player != null
            ? acceptedMaterial(level, pos, stack, face)
            : null;

        /* Nothing to accept: fall through to the default interaction. */
        if (material == null)
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        // copycat is non-null here, because material is only set when a store exists. Only the
        // block is compared, so any state of the same block rotates the material instead of
        // replacing it.
        if (copycat.material()
            .is(material.getBlock())) {
            // The client reports success without changing anything. The server makes the change,
            // and the store then syncs it.
            if (level.isClientSide)
                return ItemInteractionResult.SUCCESS;

            /* Same block again rotates the material; pass if it can't change. */
            if (!copycat.cycleMaterial())
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

            level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 0.75f, 0.95f);
            return ItemInteractionResult.SUCCESS;
        }

        // A different material is refused while one is applied, so the stored consumed item is
        // never overwritten. It must be reclaimed first.
        if (copycat.hasCustomMaterial())
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        if (level.isClientSide)
            return ItemInteractionResult.SUCCESS;

        copycat.setMaterial(material);
        // This must come before the shrink below, because shrinking a one-item stack empties it
        // and an empty copy would be stored.
        copycat.setConsumed(stack);
        level.playSound(null, pos, material.getSoundType()
            .getPlaceSound(), SoundSource.BLOCKS, 1f, .75f);

        // Creative players keep their stack, but consumed is still recorded.
        if (player.isCreative())
            return ItemInteractionResult.SUCCESS;

        stack.shrink(1);
        return ItemInteractionResult.SUCCESS;
    }

    /* Placement */

    /** Advances the block's placement property to the next value. */
    public static InteractionResult cyclePlacement(BlockState state, Level level, BlockPos pos) {
        if (!state.hasProperty(CopycatPlacement.PLACEMENT))
            return InteractionResult.PASS;
        if (level.isClientSide)
            return InteractionResult.SUCCESS;

        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, state.setValue(CopycatPlacement.PLACEMENT, state.getValue(CopycatPlacement.PLACEMENT)
            .next()), 3);
        level.playSound(null, pos, SoundEvents.ITEM_FRAME_ROTATE_ITEM, SoundSource.BLOCKS, .8f, 1.1f);
        return InteractionResult.SUCCESS;
    }

    /* Reclaiming the layer material */

    /** Removes the stored material, giving the consumed item back outside creative. */
    public static InteractionResult reclaim(BlockState state, Level level, BlockPos pos, @Nullable Player player) {
        CopycatMaterialStore copycat = storeAt(level, pos);
        if (copycat == null || !copycat.hasCustomMaterial())
            return InteractionResult.PASS;
        if (level.isClientSide)
            return InteractionResult.SUCCESS;

        if (player != null && !player.isCreative())
            player.getInventory()
                .placeItemBackInInventory(copycat.consumed());

        // This must run before reset, which replaces the material whose id the particles use.
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(copycat.material()));
        copycat.reset();

        return InteractionResult.SUCCESS;
    }

    /**
     * Applies the item in the placer's off hand as material when the block is placed, unless a
     * material is already set.
     */
    public static void placedBy(Level level, BlockPos pos, @Nullable LivingEntity placer) {
        CopycatMaterialStore copycat = storeAt(level, pos);
        if (copycat == null || placer == null || copycat.hasCustomMaterial())
            return;

        ItemStack held = placer.getItemInHand(InteractionHand.OFF_HAND);
        // The direction the placer faces most is used as the face for alignment.
        Direction clicked = Direction.orderedByNearest(placer)[0];
        BlockState material = acceptedMaterial(level, pos, held, clicked);
        if (material == null)
            return;

        copycat.setMaterial(material);
        // As in useItemOn, this is recorded before the shrink so the stored copy isn't empty.
        copycat.setConsumed(held);

        if (placer instanceof Player player && player.isCreative())
            return;
        held.shrink(1);
    }

    /** Drops the consumed material item, server side only. */
    public static void popConsumed(Level level, BlockPos pos) {
        CopycatMaterialStore copycat = storeAt(level, pos);
        // consumed is empty after reset, after a creative clear, and when no item was ever
        // applied, so nothing drops in those cases.
        if (copycat == null || level.isClientSide || copycat.consumed()
            .isEmpty())
            return;
        Block.popResource(level, pos, copycat.consumed());
    }

    /* Face-aligned chains */

    /** The state's facing: full 6-way, horizontal, or none. */
    @Nullable
    private static Direction facingOf(BlockState state) {
        if (state.hasProperty(BlockStateProperties.FACING))
            return state.getValue(BlockStateProperties.FACING);
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        return null;
    }

    /**
     * Whether {@code there} continues a chain with our block at {@code here}:
     * a copycat holder with the same facing and placement, lying in the same
     * plane along the facing axis.
     */
    public static boolean connectsTo(BlockGetter level, BlockPos here, BlockPos there, BlockState ours) {
        Direction side = facingOf(ours);
        BlockState theirs = level.getBlockState(there);

        // If our state has no facing, nothing connects.
        if (side == null || !(level.getBlockEntity(there) instanceof CopycatMaterialHolder) || facingOf(theirs) != side)
            return false;
        // Their state must also carry PLACEMENT, because getValue throws when the property is
        // missing.
        if (theirs.getValue(CopycatPlacement.PLACEMENT) != ours.getValue(CopycatPlacement.PLACEMENT))
            return false;

        // The offset along the facing axis must be zero. For example, facing NORTH (Z axis), a
        // neighbour at +1 X connects, but one at +1 Z does not.
        BlockPos offset = there.subtract(here);
        return side.getAxis()
            .choose(offset.getX(), offset.getY(), offset.getZ()) == 0;
    }

    /** The material at {@code pos} when it chains with the querying neighbour; otherwise the state itself. */
    public static BlockState appearance(BlockState ours, BlockGetter level, BlockPos pos, @Nullable BlockPos neighbour) {
        if (neighbour != null && connectsTo(level, neighbour, pos, ours)
            && level.getBlockEntity(pos) instanceof CopycatMaterialHolder holder)
            return holder.copycat()
                .material();
        return ours;
    }

    /** The material stored at {@code pos}, or air if there's no copycat holder. */
    public static BlockState materialAt(BlockGetter level, BlockPos pos) {
        // Air stands for "no material" when the block entity is not a holder.
        return level.getBlockEntity(pos) instanceof CopycatMaterialHolder holder
            ? holder.copycat()
            .material()
            : Blocks.AIR.defaultBlockState();
    }

    /**
     * Pick-block result: the material's clone stack when a sneaking player picks
     * a block with a custom material, otherwise the block's own stack.
     */
    public static ItemStack cloneStack(ItemStack panelPick, HitResult hit, LevelReader level, BlockPos pos,
        @Nullable Player player) {
        BlockState material = materialAt(level, pos);

        // The base material has no useful clone, and a missing or non-sneaking player picks the
        // block itself.
        if (AllBlocks.COPYCAT_BASE.has(material) || player == null || !player.isShiftKeyDown())
            return panelPick;

        return material.getCloneItemStack(hit, level, pos, player);
    }

    /* In creative, forget the consumed item so nothing pops on destroy. */
    public static void clearConsumedInCreative(Level level, BlockPos pos, net.minecraft.world.entity.player.Player player) {
        // player must be non-null. This has to run before popConsumed on destroy for the clear to
        // stop the drop.
        CopycatMaterialStore copycat = storeAt(level, pos);
        if (copycat != null && player.isCreative())
            copycat.setConsumed(ItemStack.EMPTY);
    }

}
