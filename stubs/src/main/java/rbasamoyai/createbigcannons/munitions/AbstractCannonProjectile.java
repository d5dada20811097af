// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile, a cannon shell in flight.
package rbasamoyai.createbigcannons.munitions;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public abstract class AbstractCannonProjectile extends Entity {
    /** What a hit did to the shell. */
    public enum ImpactResult {
        PENETRATE,
        BOUNCE,
        STOP
    }

    protected AbstractCannonProjectile(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Shell mass, in kilograms. */
    public abstract float getProjectileMass();

    /**
     * One tick of flight along its velocity: the first block on the way, in the world or (the ray
     * taken into its plot by its pose) a sub-level, stops the shell; the hit of a sub-level's block
     * keeps its plot location. The shell is discarded when its impact uses it up, else flies on.
     */
    @Override
    public void tick() {
        super.tick();
        Vec3 from = position(), to = from.add(getDeltaMovement());
        List<SubLevel> spaces = new ArrayList<>();
        spaces.add(null);
        for (SubLevel sub : SubLevelContainer.getContainer(level()).getAllSubLevels())
            if (!sub.isRemoved()) spaces.add(sub);
        BlockHitResult nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (SubLevel sub : spaces) {
            BlockHitResult hit = level().clip(new ClipContext(sub == null ? from : sub.logicalPose().transformPositionInverse(from),
                    sub == null ? to : sub.logicalPose().transformPositionInverse(to), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    CollisionContext.empty()));
            // Only a sub-level's own blocks: the ray in its plot may pass a neighbouring plot.
            if (hit.getType() == HitResult.Type.MISS || sub != null && Sable.HELPER.getContaining(level(), hit.getBlockPos()) != sub) continue;
            double distance = (sub == null ? hit.getLocation() : sub.logicalPose().transformPosition(hit.getLocation())).distanceToSqr(from);
            if (distance < nearestDistance) {
                nearest = hit;
                nearestDistance = distance;
            }
        }
        // Every block hit is passed as STOP; Create Big Cannons chooses penetrate, bounce or stop
        // from shell and block.
        if (nearest != null && onImpact(nearest, ImpactResult.STOP, new ProjectileContext(this))) {
            discard();
            return;
        }
        // Only blocks are traced, and no gravity or drag change velocity, unlike Create Big
        // Cannons' shells.
        setPos(to.x, to.y, to.z);
    }

    /** Handles a hit; true when the shell is used up. */
    protected boolean onImpact(HitResult hitResult, ImpactResult impactResult, ProjectileContext projectileContext) {
        return impactResult != ImpactResult.PENETRATE;
    }
}
