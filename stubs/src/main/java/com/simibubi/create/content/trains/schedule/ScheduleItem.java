// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleItem, the schedule item whose use opens its editor.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.AllMenuTypes;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Used from the main hand, it opens the schedule editor (a {@link ScheduleMenu}) on the held schedule. */
public class ScheduleItem extends Item implements MenuProvider {
    public ScheduleItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (hand == InteractionHand.OFF_HAND)
            return InteractionResultHolder.pass(held);
        if (!level.isClientSide)
            player.openMenu(this, buffer -> ScheduleMenu.writeOpeningData(buffer, held));
        return InteractionResultHolder.success(held);
    }

    @Override
    public Component getDisplayName() {
        return getDescription();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new ScheduleMenu(AllMenuTypes.SCHEDULE.get(), id, inv, player.getMainHandItem());
    }
}
