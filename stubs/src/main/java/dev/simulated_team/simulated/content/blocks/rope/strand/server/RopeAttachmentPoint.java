// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint, the two ends of a rope.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

public enum RopeAttachmentPoint {
    START,
    END
}
