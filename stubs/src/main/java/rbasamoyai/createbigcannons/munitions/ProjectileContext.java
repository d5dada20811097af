// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.ProjectileContext.
package rbasamoyai.createbigcannons.munitions;

public class ProjectileContext {
}
