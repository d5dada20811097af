// Stand-in for Create: com.simibubi.create.content.redstone.link.LinkBehaviour.
package com.simibubi.create.content.redstone.link;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import com.simibubi.create.Create;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** The link end of a block: its two frequency items, and what it sends or does with what it receives. */
public class LinkBehaviour extends BlockEntityBehaviour implements IRedstoneLinkable {
    public static final BehaviourType<LinkBehaviour> TYPE = new BehaviourType<>("redstone_link");

    private RedstoneLinkNetworkHandler.Frequency frequencyFirst = RedstoneLinkNetworkHandler.Frequency.EMPTY;
    private RedstoneLinkNetworkHandler.Frequency frequencyLast = RedstoneLinkNetworkHandler.Frequency.EMPTY;
    private final boolean transmitter;
    private IntSupplier transmission = () -> 0;
    private IntConsumer signalCallback = p -> {
    };

    private LinkBehaviour(SmartBlockEntity be, boolean transmitter) {
        super(be);
        this.transmitter = transmitter;
    }

    public static LinkBehaviour receiver(SmartBlockEntity be, IntConsumer signalCallback) {
        LinkBehaviour behaviour = new LinkBehaviour(be, false);
        behaviour.signalCallback = signalCallback;
        return behaviour;
    }

    public static LinkBehaviour transmitter(SmartBlockEntity be, IntSupplier transmission) {
        LinkBehaviour behaviour = new LinkBehaviour(be, true);
        behaviour.transmission = transmission;
        return behaviour;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public void initialize() {
        super.initialize();
        if (getWorld() != null && !getWorld().isClientSide)
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(getWorld(), this);
    }

    @Override
    public void unload() {
        super.unload();
        if (getWorld() != null && !getWorld().isClientSide)
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(getWorld(), this);
    }

    /** The sent strength changed: update the receivers. */
    public void notifySignalChange() {
        if (getWorld() != null && !getWorld().isClientSide)
            Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(getWorld(), this);
    }

    /**
     * Whether a hit lands on the first or the second frequency slot: two slots a quarter block wide lie side
     * by side across the link's face, the first toward the lower coordinate.
     */
    public boolean testHit(Boolean first, Vec3 hit) {
        // Only the coordinate across the face is tested, against fixed slot centres. Create tests
        // each slot's own box through its slot transform, so a hit's height on the face also
        // matters there.
        Vec3 local = hit.subtract(Vec3.atLowerCornerOf(getPos()));
        Direction facing = blockEntity.getBlockState().getValue(RedstoneLinkBlock.FACING);
        double across = facing.getAxis() == Direction.Axis.X ? local.z : local.x;
        return Math.abs(across - (first ? 5 / 16d : 11 / 16d)) <= 2 / 16d;
    }

    public void setFrequency(boolean first, ItemStack stack) {
        if (getWorld() != null && !getWorld().isClientSide)
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(getWorld(), this);
        if (first)
            frequencyFirst = RedstoneLinkNetworkHandler.Frequency.of(stack);
        else
            frequencyLast = RedstoneLinkNetworkHandler.Frequency.of(stack);
        if (getWorld() != null && !getWorld().isClientSide)
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(getWorld(), this);
        blockEntity.sendData();
    }

    @Override
    public int getTransmittedStrength() {
        return transmitter ? transmission.getAsInt() : 0;
    }

    @Override
    public void setReceivedStrength(int networkPower) {
        signalCallback.accept(networkPower);
    }

    @Override
    public boolean isListening() {
        return !transmitter;
    }

    @Override
    public boolean isAlive() {
        // Only removal is checked here. Create also treats the link as dead once its chunk unloads
        // or another block entity stands at its position.
        return !blockEntity.isRemoved();
    }

    @Override
    public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
        return Couple.create(frequencyFirst, frequencyLast);
    }

    @Override
    public BlockPos getLocation() {
        return getPos();
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        nbt.put("FrequencyFirst", frequencyFirst.getStack().saveOptional(registries));
        nbt.put("FrequencyLast", frequencyLast.getStack().saveOptional(registries));
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        frequencyFirst = RedstoneLinkNetworkHandler.Frequency.of(ItemStack.parseOptional(registries, nbt.getCompound("FrequencyFirst")));
        frequencyLast = RedstoneLinkNetworkHandler.Frequency.of(ItemStack.parseOptional(registries, nbt.getCompound("FrequencyLast")));
    }
}
