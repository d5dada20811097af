// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment, where one rope end is tied.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import org.jetbrains.annotations.Nullable;

/** The holder block (in its sub-level's plot, or in the world when the sub-level id is null). */
public record RopeAttachment(@Nullable UUID subLevelID, BlockPos blockAttachment) {
}
