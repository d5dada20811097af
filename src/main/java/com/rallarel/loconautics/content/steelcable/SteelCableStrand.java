package com.rallarel.loconautics.content.steelcable;

import com.rallarel.loconautics.common.strand.StrandNbt;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** The server-authoritative identity of one cable: its two ends and rest length. */
public final class SteelCableStrand {

    public final UUID id;
    /**
     * A null sub id marks a world end: its local position is read in the strand's dimension.
     */
    @Nullable public UUID subA;
    public BlockPos localA;
    @Nullable public UUID subB;
    public BlockPos localB;
    /** This span's type. */
    public SteelCableType type;
    /**
     * Stays 0 until set by the caller or loaded from NBT.
     */
    public double restLength;

    /**
     * Routed path points, end A first, written each rope tick. Persisted so
     * the rope can be restored.
     */
    @Nullable public List<Vector3d> points;

    /**
     * Where the rope's played length is heading. Persisted so the rope resumes
     * from where it left off when restored.
     */
    public double extensionGoal = 1.0;

    /**
     * The dimension the strand lives in; world ends (no sub-level) only mean
     * something in this dimension.
     */
    public ResourceKey<Level> dimension = Level.OVERWORLD;

    public SteelCableStrand(UUID id, @Nullable UUID subA, BlockPos localA,
                               @Nullable UUID subB, BlockPos localB, SteelCableType type) {
        this.id = id;
        this.subA = subA;
        this.localA = localA;
        this.subB = subB;
        this.localB = localB;
        this.type = type;
    }

    /**
     * Ownership is decided by end A alone. A holder at end B is never the owner.
     */
    public boolean isOwner(@Nullable UUID sub, BlockPos local) {
        return Objects.equals(subA, sub) && localA.equals(local);
    }

    /**
     * The type is stored as its registry id string. ExtensionGoal and Dim are written on top of
     * the shared strand fields.
     */
    public CompoundTag toNbt() {
        CompoundTag tag = StrandNbt.write(id, subA, localA, subB, localB,
                type.id().toString(), restLength, points);
        tag.putDouble("ExtensionGoal", extensionGoal);
        tag.putString("Dim", dimension.location().toString());
        return tag;
    }

    public static SteelCableStrand fromNbt(CompoundTag tag) {
        // An absent SubA or SubB reads back as null, meaning a world end.
        SteelCableStrand s = new SteelCableStrand(tag.getUUID("Id"),
                tag.hasUUID("SubA") ? tag.getUUID("SubA") : null, BlockPos.of(tag.getLong("LocalA")),
                tag.hasUUID("SubB") ? tag.getUUID("SubB") : null, BlockPos.of(tag.getLong("LocalB")),
                SteelCableType.get(ResourceLocation.parse(tag.getString("Type"))));
        s.restLength = tag.getDouble("RestLength");
        s.points = StrandNbt.readPoints(tag);
        // Tags lacking ExtensionGoal or Dim keep the defaults 1.0 and overworld.
        if (tag.contains("ExtensionGoal")) s.extensionGoal = tag.getDouble("ExtensionGoal");
        if (tag.contains("Dim")) s.dimension = ResourceKey.create(
                Registries.DIMENSION, ResourceLocation.parse(tag.getString("Dim")));
        return s;
    }
}
