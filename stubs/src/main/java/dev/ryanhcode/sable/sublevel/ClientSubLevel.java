// Stand-in for Sable: dev.ryanhcode.sable.sublevel.ClientSubLevel, the client copy of a sub-level with its render pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;

public class ClientSubLevel extends SubLevel {
    /** The mesh of the plot's blocks; the stand-in only counts the rebuilds asked for. */
    public static class RenderData {
        private int rebuilds;

        public void rebuild() {
            this.rebuilds++;
        }
    }

    private final Pose3d renderPose;
    private final RenderData renderData = new RenderData();

    public ClientSubLevel(ClientLevel level, UUID uniqueId, LevelPlot plot, Pose3dc pose) {
        super(level, uniqueId, plot, pose);
        this.renderPose = new Pose3d(pose);
    }

    @Override
    public ClientLevel getLevel() {
        return (ClientLevel) super.getLevel();
    }

    /** The pose last interpolated for rendering. */
    public Pose3dc renderPose() {
        return this.renderPose;
    }

    /** The pose between the last and the current one at the given partial tick. */
    public Pose3dc renderPose(float partialTick) {
        this.renderPose.set(this.lastPose());
        this.renderPose.position().lerp(this.logicalPose().position(), partialTick);
        this.renderPose.orientation().slerp(this.logicalPose().orientation(), partialTick);
        this.renderPose.rotationPoint().lerp(this.logicalPose().rotationPoint(), partialTick);
        this.renderPose.scale().lerp(this.logicalPose().scale(), partialTick);
        return this.renderPose;
    }

    public RenderData getRenderData() {
        return this.renderData;
    }
}
