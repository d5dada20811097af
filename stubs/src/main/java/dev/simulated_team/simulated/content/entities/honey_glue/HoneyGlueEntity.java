// Stand-in for Simulated: dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity.
package dev.simulated_team.simulated.content.entities.honey_glue;

public class HoneyGlueEntity {
}
