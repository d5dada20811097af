// Stand-in for Minecraft: net.minecraft.world.level.levelgen.structure.StructureSet.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;

/** Structures placed together by one placement rule. */
public record StructureSet(List<Holder<Structure>> structures) {
}
