// Stand-in for Create: com.simibubi.create.content.logistics.packagePort.PackagePortItem.
package com.simibubi.create.content.logistics.packagePort;

import com.simibubi.create.content.trains.station.StationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A package port in hand (a postbox): used on a train station it selects that station (kept on the
 * stack); the port then placed targets it, relative to itself, and the selection is used up.
 */
public class PackagePortItem extends BlockItem {
    private static final String SELECTED = "SelectedStation";

    public PackagePortItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** A click on a station selects it, before the station itself takes the click. */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof StationBlockEntity))
            return InteractionResult.PASS;
        CompoundTag selected = new CompoundTag();
        selected.put(SELECTED, NbtUtils.writeBlockPos(context.getClickedPos()));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(selected));
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
        boolean loaded = super.updateCustomBlockEntityTag(pos, level, player, stack, state);
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (data == null || blockEntity == null || !data.copyTag().contains(SELECTED))
            return loaded;
        BlockPos station = NbtUtils.readBlockPos(data.copyTag(), SELECTED).orElse(pos);
        CompoundTag target = new CompoundTag();
        target.put("Target", NbtUtils.writeBlockPos(station.subtract(pos)));
        blockEntity.loadWithComponents(target, level.registryAccess());
        blockEntity.setChanged();
        stack.remove(DataComponents.CUSTOM_DATA);
        return true;
    }
}
