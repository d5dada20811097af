// Stand-in for Create: com.simibubi.create.content.contraptions.AssemblyException.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/** Why a contraption could not be assembled, as a message. */
public class AssemblyException extends Exception {
    public final Component component;
    private BlockPos position;

    public AssemblyException(Component component) {
        this.component = component;
    }

    public AssemblyException(String langKey, Object... objects) {
        this(Component.translatable("create.gui.assembly.exception." + langKey, objects));
    }

    public static AssemblyException unmovableBlock(BlockPos pos, BlockState state) {
        AssemblyException e = new AssemblyException("unmovableBlock", pos.getX(), pos.getY(), pos.getZ(),
            state.getBlock().getName());
        e.position = pos;
        return e;
    }

    public boolean hasPosition() {
        return position != null;
    }

    public static void write(CompoundTag compound, HolderLookup.Provider registries, AssemblyException exception) {
        if (exception == null)
            return;
        CompoundTag nbt = new CompoundTag();
        // This stub saves only the plain text, so a read gives back a literal component; Create
        // saves the component itself, keeping its translation key and arguments.
        nbt.putString("Component", exception.component.getString());
        if (exception.hasPosition())
            nbt.putLong("Position", exception.position.asLong());
        compound.put("LastException", nbt);
    }

    public static AssemblyException read(CompoundTag compound, HolderLookup.Provider registries) {
        if (!compound.contains("LastException"))
            return null;
        CompoundTag nbt = compound.getCompound("LastException");
        AssemblyException exception = new AssemblyException(Component.literal(nbt.getString("Component")));
        if (nbt.contains("Position"))
            exception.position = BlockPos.of(nbt.getLong("Position"));
        return exception;
    }
}
