// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

public class RopeAttachmentPoint {
}
