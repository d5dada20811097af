/*
 * Gives every headwear item one fixed dye colour and equips it to the head slot. Because the
 * colour is final, each colour is a separate item, so changing colour means swapping to another
 * item.
 */
package com.rallarel.loconautics.content.conductorshat;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * What the conductor's hat and goggles share: one dye colour per item, worn on the head, and put on
 * with a right click.
 */
public abstract class ConductorsHeadwearItem extends Item implements Equipable {

    /**
     * Set once per item, so every stack of this item shares the same colour.
     */
    private final DyeColor color;

    protected ConductorsHeadwearItem(Item.Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        // Always the head, so equipping by dispenser, by shift-click into armour, or through use
        // all go there.
        return EquipmentSlot.HEAD;
    }

    /** A right click puts it on, swapping with whatever the head slot held. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // swapWithEquipmentSlot uses getEquipmentSlot, so whatever was on the head goes back to
        // the hand.
        return swapWithEquipmentSlot(this, level, player, hand);
    }
}
