// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.spring.SpringBlock.
package dev.simulated_team.simulated.content.blocks.spring;

public class SpringBlock {
    public static class Size {
    }
}
