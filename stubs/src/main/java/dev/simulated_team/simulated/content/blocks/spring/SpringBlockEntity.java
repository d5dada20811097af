// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity.
package dev.simulated_team.simulated.content.blocks.spring;

public class SpringBlockEntity {
}
