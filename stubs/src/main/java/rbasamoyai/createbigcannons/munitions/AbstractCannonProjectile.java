// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile, a cannon shell in flight.
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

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

    /** Handles a hit; true when the shell is used up. */
    protected boolean onImpact(HitResult hitResult, ImpactResult impactResult, ProjectileContext projectileContext) {
        return impactResult != ImpactResult.PENETRATE;
    }
}
