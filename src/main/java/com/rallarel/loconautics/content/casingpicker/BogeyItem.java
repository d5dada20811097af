package com.rallarel.loconautics.content.casingpicker;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.BogeyGroundDrop;
import com.rallarel.loconautics.compat.railways.RailwaysBogeyChoice;
import com.rallarel.loconautics.foundation.ui.GuiCroppedItem;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.foundation.block.ProperWaterloggedBlock;
import com.simibubi.create.foundation.item.render.CustomRenderedItemModelRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * A bogey item carrying a {@link BogeyChoice}. Used on a track it places the bogey through
 * {@link ITrackBlock#getBogeyAnchor}; used anywhere else it places the bogey block on the ground.
 */
public class BogeyItem extends Item implements GuiCroppedItem {

    public BogeyItem(Properties properties) {
        super(properties);
    }

    public static BogeyChoice choiceOf(ItemStack stack) {
        // A stack without the component reads as the standard bogey.
        return stack.getOrDefault(LoconauticsRegistries.BOGEY_CHOICE.get(), BogeyChoice.CREATE_STANDARD);
    }

    /**
     * A stack of {@code count} bogey items carrying {@code choice}.
     */
    public static ItemStack of(BogeyChoice choice, int count) {
        ItemStack stack = new ItemStack(LoconauticsRegistries.BOGEY.get(), count);
        stack.set(LoconauticsRegistries.BOGEY_CHOICE.get(), choice);
        return stack;
    }

    @Override
    public Component getName(ItemStack stack) {
        // Only the style's name is shown; the size does not appear.
        return choiceOf(stack).style().displayName;
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) {
        Player player = ctx.getPlayer();
        // A use without a player falls through to normal handling.
        if (player == null) return InteractionResult.PASS;

        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        BlockState existing = level.getBlockState(pos);
        BogeyChoice choice = choiceOf(stack);
        // With Railways, adapt the chosen bogey to the clicked track's type.
        if (existing.getBlock() instanceof ITrackBlock trackBlock
                && ModList.get().isLoaded("railways")) {
            // Only with Railways, because fitting calls Railways code.
            choice = fittedToTrack(choice, trackBlock);
        }
        // The track test is repeated so that the fitted choice reaches onTrack.
        Placement placement = existing.getBlock() instanceof ITrackBlock trackBlock
                ? onTrack(level, player, trackBlock, existing, pos, choice)
                : onGround(ctx, choice);
        // These checks run on both sides, so the client reports failure in the same cases the
        // server refuses.
        if (placement == null || !player.mayUseItemAt(placement.target(), ctx.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }
        // Placement happens only on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        place(level, player, stack, placement, choice);
        return InteractionResult.CONSUME;
    }

    /**
     * Fits the choice to the track it is placed on: monorail tracks get the standard bogey, other
     * tracks are matched by their track type.
     */
    private static BogeyChoice fittedToTrack(BogeyChoice choice, ITrackBlock trackBlock) {
        // Monorails are matched by material id.
        if (LoconauticsConstants.RAILWAYS_MONORAIL_MATERIAL.equals(trackBlock.getMaterial().id)) {
            return BogeyChoice.CREATE_STANDARD;
        }
        return RailwaysBogeyChoice.fitTo(
                choice, trackBlock.getMaterial().trackType);
    }

    // ---- placement ------------------------------------------------------------------------

    /**
     * Clicked track: the track supplies the bogey anchor and up normal. Looking upwards places the
     * bogey upside down below the track when the bogey supports it. Returns null if the target
     * block is unbreakable.
     */
    private static Placement onTrack(
            Level level, Player player, ITrackBlock trackBlock, BlockState trackState, BlockPos pos, BogeyChoice choice
    ) {
        BlockState anchor = trackBlock.getBogeyAnchor(level, pos, trackState);
        // non-standard choice: swap in its own block, keeping the anchor's axis
        if (!choice.isStandard() && anchor.hasProperty(AbstractBogeyBlock.AXIS)) {
            anchor = choice.block().defaultBlockState().setValue(AbstractBogeyBlock.AXIS, anchor.getValue(AbstractBogeyBlock.AXIS));
        }
        // A negative view pitch means the player looks upward.
        boolean gravHanging = player.getViewXRot(1) < 0f && anchor.getBlock() instanceof AbstractBogeyBlock<?> ab && ab.canBeUpsideDown();
        Vec3 up = trackBlock.getUpNormal(level, pos, trackState);
        // containing floors each component, so (0,1,0) targets the block above and (0,−1,0) the
        // block below.
        BlockPos target = pos.offset(BlockPos.containing(gravHanging ? up.scale(-1) : up));
        // A destroy speed of −1 marks an unbreakable block, which place() would otherwise break.
        if (level.getBlockState(target).getDestroySpeed(level, target) == -1f) return null;
        if (anchor.getBlock() instanceof AbstractBogeyBlock<?> bogeyBlock) {
            // Picks the upright or upside-down variant.
            anchor = bogeyBlock.getVersion(anchor, gravHanging);
        }
        // onTrack makes place() break the target block first.
        return new Placement(target, anchor, true, false);
    }

    /**
     * Clicked anything else: places the bogey block in the replaceable position next to the
     * clicked face, aligned with the player's facing. Returns null if that spot is occupied.
     */
    private static Placement onGround(UseOnContext ctx, BogeyChoice choice) {
        BlockPos target = new BlockPlaceContext(ctx).getClickedPos();
        // grounded is true only for clicks on a top face.
        boolean ground = ctx.getClickedFace() == Direction.UP;
        if (!ctx.getLevel().getBlockState(target).canBeReplaced()) return null;
        BlockState planted = choice.block().defaultBlockState()
                .setValue(AbstractBogeyBlock.AXIS, ctx.getHorizontalDirection().getAxis());
        return new Placement(target, planted, false, ground);
    }

    private static void place(Level level, Player player, ItemStack stack, Placement placement, BogeyChoice choice) {
        BlockPos target = placement.target();
        // true drops the broken block's items.
        if (placement.onTrack()) level.destroyBlock(target, true);

        // Keeps water if the target spot holds it.
        BlockState after = ProperWaterloggedBlock.withWater(level, placement.state(), target);
        level.setBlock(target, after, Block.UPDATE_ALL);

        if (level.getBlockEntity(target) instanceof AbstractBogeyBlockEntity be) {
            // A standard choice leaves the block entity's own style untouched.
            if (!choice.isStandard()) be.setBogeyStyle(choice.style());
            BogeyGroundDrop.set(be, placement.grounded());
        }
        SoundType sound = after.getSoundType(level, target, player);
        level.playSound(null, target, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1f) / 2f, sound.getPitch() * 0.8f);
        // Creative players keep the item.
        if (!player.isCreative()) stack.shrink(1);
    }

    private record Placement(BlockPos target, BlockState state, boolean onTrack, boolean grounded) {
    }

    // ---- client registration ---------------------------------------------------------------

    @OnlyIn(Dist.CLIENT)
    public static IClientItemExtensions clientExtensions() {
        // Each call makes a new renderer.
        return clientExtensions(new BogeyItemRenderer());
    }

    @OnlyIn(Dist.CLIENT)
    public static IClientItemExtensions clientExtensions(CustomRenderedItemModelRenderer renderer) {
        return new IClientItemExtensions() {
            @Override
            public CustomRenderedItemModelRenderer getCustomRenderer() {
                return renderer;
            }
        };
    }
}
