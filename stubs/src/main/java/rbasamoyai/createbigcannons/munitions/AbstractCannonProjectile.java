// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile.
package rbasamoyai.createbigcannons.munitions;

public class AbstractCannonProjectile {
    public static class ImpactResult {
    }
}
