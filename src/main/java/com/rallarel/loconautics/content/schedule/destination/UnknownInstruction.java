/*
 * Placeholder for an instruction whose id was not recognised. It keeps that id so getId reports it
 * unchanged, accepts conditions, and finishes immediately when started.
 */
package com.rallarel.loconautics.content.schedule.destination;

import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.SchedulePath;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Stands in for an instruction with an unrecognised id; keeps the id and finishes at once. */
public class UnknownInstruction extends ScheduleInstruction {
    /**
     * Returned by getId as given, so the instruction keeps the unrecognised id it was created
     * with.
     */
    private final ResourceLocation id;

    public UnknownInstruction(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    @Override
    public boolean supportsConditions() {
        return true;
    }

    @Override
    public @Nullable SchedulePath start(SableScheduleRuntime runtime, Level level) {
        return finishInstant(runtime);
    }
}
