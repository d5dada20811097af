// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.ProjectileContext, the shell a hit belongs to.
package rbasamoyai.createbigcannons.munitions;

public class ProjectileContext {
    public final AbstractCannonProjectile projectile;

    public ProjectileContext(AbstractCannonProjectile projectile) {
        this.projectile = projectile;
    }
}
