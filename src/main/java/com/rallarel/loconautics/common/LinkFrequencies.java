/*
 * Stores and restores the two frequency pairs of a RedstoneLinkPair inside a block's saved tag.
 * save builds a fresh compound by calling put once per pair, and load reads it back through get.
 * Both must be given the same firstName and secondName, or pairs land in the wrong slot or read as
 * empty. After any change, rebind registers the pair again and pushes the block update.
 */
package com.rallarel.loconautics.common;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * The redstone link frequencies of a block in its saved tag: every frequency pair sits in the
 * {@value #TAG} compound as {@code <name>First} and {@code <name>Second}. Also re-files a
 * {@link RedstoneLinkPair} after one of its frequencies changed.
 */
public final class LinkFrequencies {

    /** The compound of the block's tag that holds its frequencies. */
    public static final String TAG = "Frequency";

    private LinkFrequencies() {
    }

    /** Saves one frequency pair as {@code <name>First} and {@code <name>Second}. */
    public static void put(CompoundTag frequency, String name, ItemStack first, ItemStack second,
                           HolderLookup.Provider registries) {
        // The Optional variants pair with parseOptional in get, so an empty stack can be written
        // here and read back as empty.
        frequency.put(name + "First", first.saveOptional(registries));
        frequency.put(name + "Second", second.saveOptional(registries));
    }

    /** The pair saved as {@code <name>First} and {@code <name>Second}; a missing entry reads as empty. */
    public static ItemStack[] get(CompoundTag frequency, String name, HolderLookup.Provider registries) {
        // getCompound gives an empty compound for a missing key, and parseOptional turns that into
        // an empty stack, so an unknown name reads as two empty stacks and does not fail.
        return new ItemStack[] {
                ItemStack.parseOptional(registries, frequency.getCompound(name + "First")),
                ItemStack.parseOptional(registries, frequency.getCompound(name + "Second"))};
    }

    /**
     * The {@value #TAG} compound of a link pair: its first frequency under {@code firstName}, its
     * second under {@code secondName}.
     */
    public static CompoundTag save(RedstoneLinkPair links, String firstName, String secondName,
                                   HolderLookup.Provider registries) {
        CompoundTag frequency = new CompoundTag();
        put(frequency, firstName, links.getFirstFreqA(), links.getFirstFreqB(), registries);
        put(frequency, secondName, links.getSecondFreqA(), links.getSecondFreqB(), registries);
        return frequency;
    }

    /** Sets both frequencies of a link pair from the {@value #TAG} compound {@link #save} wrote. */
    public static void load(CompoundTag frequency, RedstoneLinkPair links, String firstName, String secondName,
                            HolderLookup.Provider registries) {
        ItemStack[] first = get(frequency, firstName, registries);
        ItemStack[] second = get(frequency, secondName, registries);
        // Index 0 is the First entry and index 1 the Second, in the order get builds its array.
        links.setFirstFrequency(first[0], first[1]);
        links.setSecondFrequency(second[0], second[1]);
    }

    /**
     * After a frequency change: the server files the pair into the link network again, and the block
     * is saved and sent to its clients on both sides.
     */
    public static void rebind(SmartBlockEntity owner, RedstoneLinkPair links) {
        // Registration needs a level and runs only on the server; notifyUpdate runs in every case.
        if (owner.getLevel() != null && !owner.getLevel().isClientSide)
            links.register(owner.getLevel());
        owner.notifyUpdate();
    }
}
