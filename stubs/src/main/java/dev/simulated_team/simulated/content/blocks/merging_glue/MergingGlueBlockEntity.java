// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity.
package dev.simulated_team.simulated.content.blocks.merging_glue;

public class MergingGlueBlockEntity {
}
