// Stand-in for Create: Diesel Generators: its engine blocks and block entity types, registered when the mod loads.
package com.jesz.createdieselgenerators;

import com.jesz.createdieselgenerators.content.diesel_engine.DieselEngineBlock;
import com.jesz.createdieselgenerators.content.diesel_engine.huge.HugeDieselEngineBlockEntity;
import com.jesz.createdieselgenerators.content.diesel_engine.modular.ModularDieselEngineBlockEntity;
import com.jesz.createdieselgenerators.content.diesel_engine.normal.DieselEngineBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class DieselGeneratorsContent {
    public static final DieselEngineBlock<DieselEngineBlockEntity> DIESEL_ENGINE =
            block("diesel_engine", DieselEngineBlockEntity.class, () -> DieselGeneratorsContent.DIESEL_ENGINE_BE);
    public static final DieselEngineBlock<ModularDieselEngineBlockEntity> MODULAR_DIESEL_ENGINE =
            block("modular_diesel_engine", ModularDieselEngineBlockEntity.class, () -> DieselGeneratorsContent.MODULAR_DIESEL_ENGINE_BE);
    public static final DieselEngineBlock<HugeDieselEngineBlockEntity> HUGE_DIESEL_ENGINE =
            block("huge_diesel_engine", HugeDieselEngineBlockEntity.class, () -> DieselGeneratorsContent.HUGE_DIESEL_ENGINE_BE);
    public static final BlockEntityType<DieselEngineBlockEntity> DIESEL_ENGINE_BE = type("diesel_engine",
            (pos, state) -> new DieselEngineBlockEntity(DieselGeneratorsContent.DIESEL_ENGINE_BE, pos, state), DIESEL_ENGINE);
    public static final BlockEntityType<ModularDieselEngineBlockEntity> MODULAR_DIESEL_ENGINE_BE = type("modular_diesel_engine",
            (pos, state) -> new ModularDieselEngineBlockEntity(DieselGeneratorsContent.MODULAR_DIESEL_ENGINE_BE, pos, state), MODULAR_DIESEL_ENGINE);
    public static final BlockEntityType<HugeDieselEngineBlockEntity> HUGE_DIESEL_ENGINE_BE = type("huge_diesel_engine",
            (pos, state) -> new HugeDieselEngineBlockEntity(DieselGeneratorsContent.HUGE_DIESEL_ENGINE_BE, pos, state), HUGE_DIESEL_ENGINE);

    static {
        ModList.standInModBus().addListener(RegisterCapabilitiesEvent.class, DieselGeneratorsContent::registerCapabilities);
    }

    private DieselGeneratorsContent() {
    }

    /** Each engine's tank is its fluid handler, on every side, so buckets and pipes fill it. */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, DIESEL_ENGINE_BE, (engine, side) -> engine.getTank());
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, MODULAR_DIESEL_ENGINE_BE, (engine, side) -> engine.getTank());
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, HUGE_DIESEL_ENGINE_BE, (engine, side) -> engine.getTank());
    }

    private static <T extends SmartBlockEntity> DieselEngineBlock<T> block(String path, Class<T> type,
            java.util.function.Supplier<BlockEntityType<T>> blockEntityType) {
        return Registry.register(BuiltInRegistries.BLOCK, id(path), new DieselEngineBlock<>(BlockBehaviour.Properties.of(), type, blockEntityType));
    }

    private static <T extends SmartBlockEntity> BlockEntityType<T> type(String path, BlockEntityType.BlockEntitySupplier<T> factory,
            DieselEngineBlock<T> block) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id(path), BlockEntityType.Builder.<T>of(factory, block).build(null));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("createdieselgenerators", path);
    }
}
