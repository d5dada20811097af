/*
 * Exposes Create station internals used when Sable trains stand in for Create assembly. The
 * accessor reads the bogey count, invokes the private exception reporter with an AssemblyException
 * and carriage index, and sets the trainPresent and trainCanDisassemble flags.
 */
package com.rallarel.loconautics.mixin.sable.station;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = StationBlockEntity.class, remap = false)
public interface StationBlockEntityAccessor {
	@Accessor("bogeyCount")
	int loconautics$getBogeyCount();

	@Invoker("exception")
	void loconautics$exception(AssemblyException assemblyException, int carriage);

	@Accessor("trainPresent")
	void loconautics$setTrainPresent(boolean present);

	@Accessor("trainCanDisassemble")
	void loconautics$setTrainCanDisassemble(boolean canDisassemble);
}
