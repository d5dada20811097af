package com.rallarel.loconautics.content.industrial;

import com.simibubi.create.content.equipment.symmetryWand.SymmetryWandItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Placing a cell against the face of an existing tank along its axis, without sneaking,
 * also places cells in front of every other cell of that multiblock's clicked slice,
 * provided all of them fit and the player can pay for them.
 */
public class IndustrialTankItem extends BlockItem {
    public IndustrialTankItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // Extra cells are placed only after the clicked placement succeeded.
        InteractionResult result = super.place(context);
        if (!result.consumesAction())
            return result;
        tryMultiPlace(context);
        return result;
    }

    @Override
    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        if (!super.canPlace(context, state))
            return false;
        // The single new cell must not make the multiblock too big or join different fluids.
        TankMultiblock.Fit fit = TankMultiblock.checkPlacement(context.getLevel(), List.of(context.getClickedPos()));
        if (fit == TankMultiblock.Fit.OK)
            return true;
        warn(context.getPlayer(), context.getLevel(), fit);
        return false;
    }

    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player,
        ItemStack stack, BlockState state) {
        // Registry access needs the server. On the client this returns false without applying the
        // item data.
        MinecraftServer server = level.getServer();
        if (server == null)
            return false;
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        ItemStack placed = stack;
        if (data != null) {
            CompoundTag tag = data.copyTag();
            // The placed cell is always a fresh single cell; none of the multiblock data
            // belongs to it.
            tag.remove("Luminosity");
            tag.remove("Size");
            tag.remove("MinY");
            tag.remove("Layers");
            tag.remove("Controller");

            // Clamp the preserved content to what one cell can hold.
            if (tag.contains("TankContent")) {
                FluidStack fluid = FluidStack.parseOptional(server.registryAccess(), tag.getCompound("TankContent"));
                if (!fluid.isEmpty()) {
                    // For example, a stored amount of twice the cell capacity is cut down to one
                    // cell capacity.
                    fluid.setAmount(Math.min(IndustrialTankBlockEntity.cellCapacity(), fluid.getAmount()));
                    tag.put("TankContent", fluid.saveOptional(server.registryAccess()));
                }
            }
            // The entity type id is written into the tag before it is stored on a copy of the stack.
            BlockEntity.addEntityType(tag, (BlockEntityType<?>) IndustrialBlocks.TANK_BE.get());
            placed = stack.copy();
            placed.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        }
        return super.updateCustomBlockEntityTag(pos, level, player, placed, state);
    }

    private void tryMultiPlace(BlockPlaceContext context) {
        Player player = context.getPlayer();
        if (player == null || player.isShiftKeyDown())
            return;

        Direction face = context.getClickedFace();
        Level level = context.getLevel();
        // The clicked position is the newly placed cell, so stepping back across the face reaches
        // the tank it was placed against.
        BlockPos placedOnPos = context.getClickedPos().relative(face.getOpposite());
        BlockState placedOn = level.getBlockState(placedOnPos);

        if (!placedOn.is((Block) IndustrialBlocks.TANK.get()))
            return;
        // Only when the clicked face lies along the tank's axis.
        if (placedOn.getValue(IndustrialTankBlock.AXIS) != face.getAxis())
            return;
        // Skip while a symmetry wand is in the hotbar.
        if (SymmetryWandItem.presentInHotbar(player))
            return;

        TankMultiblock.Group column = TankMultiblock.collect(level, List.of(placedOnPos), Set.of());
        // Nothing extra is placed for an incomplete group.
        if (!column.complete())
            return;

        List<BlockPos> targets = new ArrayList<>();
        for (BlockPos pos : column.cells()) {
            // Keeps only the cells in the same slice as the one clicked, measured along the
            // placement axis.
            if (pos.get(face.getAxis()) != placedOnPos.get(face.getAxis()))
                continue;
            BlockPos target = pos.relative(face);
            BlockState existing = level.getBlockState(target);
            // Targets that are already tank cells are skipped, not counted as blocked.
            if (existing.is((Block) IndustrialBlocks.TANK.get()))
                continue;
            // Give up on the whole slice if any target is blocked.
            if (!existing.canBeReplaced())
                return;
            targets.add(target);
        }
        if (targets.isEmpty())
            return;

        ItemStack stack = context.getItemInHand();
        // In survival, the remaining stack must cover every extra cell. Creative placement ignores
        // the count.
        if (!player.isCreative() && stack.getCount() < targets.size())
            return;

        // Shape is checked once over the whole slice.
        TankMultiblock.Fit fit = TankMultiblock.checkPlacement(level, targets);
        if (fit != TankMultiblock.Fit.OK) {
            warn(player, level, fit);
            return;
        }

        for (BlockPos target : targets) {
            BlockPlaceContext next = BlockPlaceContext.at(context, target, face);
            // Flag the extra placements so their sound is silenced.
            player.getPersistentData().putBoolean("SilenceTankSound", true);
            super.place(next);
            player.getPersistentData().remove("SilenceTankSound");
        }
    }

    private static void warn(Player player, Level level, TankMultiblock.Fit fit) {
        if (player == null || level.isClientSide)
            return;
        // Any failed fit other than TOO_BIG shows the mixed-fluids message.
        String key = fit == TankMultiblock.Fit.TOO_BIG ? "block.loconautics.industrial_fluid_tank.too_big"
            : "block.loconautics.industrial_fluid_tank.mixed_fluids";
        player.displayClientMessage(Component.translatable(key), true);
    }
}
