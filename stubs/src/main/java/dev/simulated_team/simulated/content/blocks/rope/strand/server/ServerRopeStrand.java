// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand, a rope between two holders.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class ServerRopeStrand extends RopePhysicsObject {
    private final UUID uuid;
    private final Map<RopeAttachmentPoint, RopeAttachment> attachments = new EnumMap<>(RopeAttachmentPoint.class);
    private double extension;

    public ServerRopeStrand(UUID uuid, Collection<Vector3d> points, double collisionRadius) {
        super(points, collisionRadius);
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public void setAttachment(RopeAttachmentPoint point, RopeAttachment attachment) {
        this.attachments.put(point, attachment);
    }

    @Nullable
    public RopeAttachment getAttachment(RopeAttachmentPoint point) {
        return this.attachments.get(point);
    }

    public Collection<RopeAttachment> getAttachments() {
        return this.attachments.values();
    }

    /** The length paid out in the first segment. */
    public double getExtension() {
        return this.extension;
    }

    public void updateFirstSegmentExtension(double extension) {
        this.extension = extension;
        this.setFirstSegmentLength(extension);
    }
}
