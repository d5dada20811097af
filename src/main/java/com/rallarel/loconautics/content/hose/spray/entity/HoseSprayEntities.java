package com.rallarel.loconautics.content.hose.spray.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 软管喷射实体注册. {@link HoseSprayEntity} 不存盘 (noSave).
 */
public final class HoseSprayEntities {

    /**
     * Registration is deferred to the mod event bus, so this holds nothing until register has been
     * called.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "loconautics");

    /**
     * The spray entity is a 0.2-block cube that is fire immune. It is tracked within 6 chunks and
     * synced every tick, and it is never written to disk, so sprays in flight vanish on unload.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HoseSprayEntity>> HOSE_SPRAY =
            ENTITY_TYPES.register("hose_spray", () -> EntityType.Builder.<HoseSprayEntity>of(
                            HoseSprayEntity::new, MobCategory.MISC)
                    .sized(0.2f, 0.2f)
                    .fireImmune()
                    .clientTrackingRange(6)
                    .updateInterval(1)
                    .noSave()
                    .build("hose_spray"));

    private HoseSprayEntities() {}

    /**
     * Must be called with the mod bus during setup, before HOSE_SPRAY.get() is used.
     */
    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
    }
}
