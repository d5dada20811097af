// Stand-in for Create: com.simibubi.create.content.trains.schedule.ScheduleItem, the schedule item whose use opens its editor.
package com.simibubi.create.content.trains.schedule;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllMenuTypes;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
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

    /** Used on a mob or player riding a Create train's carriage, the schedule goes to that train, which runs it. */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Create also requires the rider to sit on a conductor seat in front of the train's
        // controls; this stub checks only that the vehicle is a carriage of a train it can find.
        if (!(target.getVehicle() instanceof CarriageContraptionEntity carriage) || carriage.trainId == null)
            return InteractionResult.PASS;
        Train train = Create.RAILWAYS.trains.get(carriage.trainId);
        CompoundTag data = stack.get(AllDataComponents.TRAIN_SCHEDULE);
        if (train == null || data == null)
            return InteractionResult.PASS;
        if (!player.level().isClientSide) {
            Schedule schedule = Schedule.fromTag(player.registryAccess(), data);
            if (schedule.entries.isEmpty()) {
                player.displayClientMessage(Component.translatable("create.schedule.no_stops"), true);
                return InteractionResult.SUCCESS;
            }
            train.runtime.setSchedule(schedule, false);
            stack.shrink(1);
            player.displayClientMessage(Component.translatable("create.schedule.applied_to_train"), true);
        }
        return InteractionResult.SUCCESS;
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
