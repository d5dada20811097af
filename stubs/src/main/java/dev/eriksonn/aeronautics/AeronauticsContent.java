// Stand-in for Aeronautics: its propeller bearing, hot air burner and steam vent blocks and block entity types, registered when the mod loads.
package dev.eriksonn.aeronautics;

import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity;
import dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent.SteamVentBlockEntity;
import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AeronauticsContent {
    public static final MachineBlock<PropellerBearingBlockEntity> PROPELLER_BEARING =
            block("propeller_bearing", PropellerBearingBlockEntity.class, () -> AeronauticsContent.PROPELLER_BEARING_BE);
    public static final MachineBlock<HotAirBurnerBlockEntity> HOT_AIR_BURNER =
            block("hot_air_burner", HotAirBurnerBlockEntity.class, () -> AeronauticsContent.HOT_AIR_BURNER_BE);
    public static final MachineBlock<SteamVentBlockEntity> STEAM_VENT =
            block("steam_vent", SteamVentBlockEntity.class, () -> AeronauticsContent.STEAM_VENT_BE);
    public static final BlockEntityType<PropellerBearingBlockEntity> PROPELLER_BEARING_BE = type("propeller_bearing",
            (pos, state) -> new PropellerBearingBlockEntity(AeronauticsContent.PROPELLER_BEARING_BE, pos, state), PROPELLER_BEARING);
    public static final BlockEntityType<HotAirBurnerBlockEntity> HOT_AIR_BURNER_BE = type("hot_air_burner",
            (pos, state) -> new HotAirBurnerBlockEntity(AeronauticsContent.HOT_AIR_BURNER_BE, pos, state), HOT_AIR_BURNER);
    public static final BlockEntityType<SteamVentBlockEntity> STEAM_VENT_BE = type("steam_vent",
            (pos, state) -> new SteamVentBlockEntity(AeronauticsContent.STEAM_VENT_BE, pos, state), STEAM_VENT);

    private AeronauticsContent() {
    }

    private static <T extends SmartBlockEntity> MachineBlock<T> block(String path, Class<T> type, Supplier<BlockEntityType<T>> blockEntityType) {
        // Every machine gets this same bare block with default properties here, while in
        // Aeronautics each machine has its own block class.
        return Registry.register(BuiltInRegistries.BLOCK, id(path), new MachineBlock<>(BlockBehaviour.Properties.of(), type, blockEntityType));
    }

    private static <T extends SmartBlockEntity> BlockEntityType<T> type(String path, BlockEntityType.BlockEntitySupplier<T> factory,
            MachineBlock<T> block) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id(path), BlockEntityType.Builder.<T>of(factory, block).build(null));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("aeronautics", path);
    }

    /** The block of one of these machines, ticking its block entity. */
    public static final class MachineBlock<T extends SmartBlockEntity> extends Block implements IBE<T> {
        private final Class<T> type;
        private final Supplier<BlockEntityType<T>> blockEntityType;

        MachineBlock(Properties properties, Class<T> type, Supplier<BlockEntityType<T>> blockEntityType) {
            super(properties);
            this.type = type;
            this.blockEntityType = blockEntityType;
        }

        @Override
        public Class<T> getBlockEntityClass() {
            return this.type;
        }

        @Override
        public BlockEntityType<? extends T> getBlockEntityType() {
            return this.blockEntityType.get();
        }
    }
}
