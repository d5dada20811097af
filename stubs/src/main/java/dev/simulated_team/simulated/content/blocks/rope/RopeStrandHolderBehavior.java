// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior, a block's end of a rope.
package dev.simulated_team.simulated.content.blocks.rope;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class RopeStrandHolderBehavior extends BlockEntityBehaviour {
    public static final BehaviourType<RopeStrandHolderBehavior> TYPE = new BehaviourType<>("rope_strand_holder");
    private static final double ROPE_RADIUS = 0.0625;

    @Nullable
    private ServerRopeStrand ownedStrand;

    public RopeStrandHolderBehavior(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    /** Whether a rope is tied here. */
    public boolean isAttached() {
        return this.ownedStrand != null;
    }

    public boolean ownsRope() {
        return this.ownedStrand != null;
    }

    @Nullable
    public ServerRopeStrand getOwnedStrand() {
        return this.ownedStrand;
    }

    /** A straight rope from this holder to the other one, owned by this holder; false when either already has one. */
    public boolean createRope(RopeStrandHolderBehavior other, boolean consumeItem) {
        if (this.ownsRope() || other.ownsRope() || !(this.getWorld() instanceof ServerLevel level)) return false;
        Vec3 a = Sable.HELPER.projectOutOfSubLevel(level, this.getPos().getCenter());
        Vec3 b = Sable.HELPER.projectOutOfSubLevel(level, other.getPos().getCenter());
        ServerRopeStrand strand = new ServerRopeStrand(UUID.randomUUID(), List.of(new Vector3d(a.x, a.y, a.z), new Vector3d(b.x, b.y, b.z)), ROPE_RADIUS);
        SubLevel subA = Sable.HELPER.getContaining(this.blockEntity);
        SubLevel subB = Sable.HELPER.getContaining(other.blockEntity);
        strand.setAttachment(RopeAttachmentPoint.START, new RopeAttachment(subA == null ? null : subA.getUniqueId(), this.getPos()));
        strand.setAttachment(RopeAttachmentPoint.END, new RopeAttachment(subB == null ? null : subB.getUniqueId(), other.getPos()));
        strand.updateFirstSegmentExtension(a.distanceTo(b));
        ServerLevelRopeManager.getOrCreate(level).addStrand(strand);
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
        if (system != null) system.addObject(strand);
        this.ownedStrand = strand;
        return true;
    }

    /** Takes the owned rope out of the level. */
    public void destroyRope(@Nullable Player player, @Nullable Vec3 dropAt, boolean dropItem) {
        if (this.ownedStrand == null) return;
        if (this.getWorld() instanceof ServerLevel level) {
            SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
            if (system != null && this.ownedStrand.isActive()) system.removeObject(this.ownedStrand);
            ServerLevelRopeManager.getOrCreate(level).removeStrand(this.ownedStrand.getUUID());
        }
        this.ownedStrand = null;
    }

    /** Lets go of the rope without destroying it, as when the holder unloads. */
    @Override
    public void unload() {
        if (this.ownedStrand != null && this.getWorld() instanceof ServerLevel level) {
            SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
            if (system != null && this.ownedStrand.isActive()) system.removeObject(this.ownedStrand);
        }
        this.ownedStrand = null;
    }
}
