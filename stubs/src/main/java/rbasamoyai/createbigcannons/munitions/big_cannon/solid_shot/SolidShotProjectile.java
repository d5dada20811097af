// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.big_cannon.solid_shot.SolidShotProjectile, the solid shot a big cannon fires.
package rbasamoyai.createbigcannons.munitions.big_cannon.solid_shot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

public class SolidShotProjectile extends AbstractCannonProjectile {
    /** A solid iron shot's mass, in kilograms. */
    private static final float MASS = 8.0F;

    public SolidShotProjectile(EntityType<? extends SolidShotProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public float getProjectileMass() {
        return MASS;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Saves and loads nothing, unlike Create Big Cannons' shells, which store flight state.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
