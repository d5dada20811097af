// Stand-in for Propulsion: its ion thruster and liquid burner blocks and block entity types, registered when the mod loads.
package dev.propulsionteam.propulsionsimulated;

import com.simibubi.create.foundation.block.IBE;
import dev.propulsionteam.propulsionsimulated.content.heat.burners.AbstractBurnerBlock;
import dev.propulsionteam.propulsionsimulated.content.heat.burners.liquid.LiquidBurnerBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.ion_thruster.IonThrusterBlockEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class PropulsionContent {
    public static final Block ION_THRUSTER = Registry.register(BuiltInRegistries.BLOCK, id("ion_thruster"),
            new ThrusterBlock(BlockBehaviour.Properties.of()));
    public static final AbstractBurnerBlock<LiquidBurnerBlockEntity> LIQUID_BURNER = Registry.register(BuiltInRegistries.BLOCK,
            id("liquid_burner"), new AbstractBurnerBlock<LiquidBurnerBlockEntity>(BlockBehaviour.Properties.of()) {
                @Override
                public Class<LiquidBurnerBlockEntity> getBlockEntityClass() {
                    return LiquidBurnerBlockEntity.class;
                }

                @Override
                public BlockEntityType<? extends LiquidBurnerBlockEntity> getBlockEntityType() {
                    return PropulsionContent.LIQUID_BURNER_BE;
                }
            });
    public static final BlockEntityType<IonThrusterBlockEntity> ION_THRUSTER_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            id("ion_thruster"), BlockEntityType.Builder.<IonThrusterBlockEntity>of(
                    (pos, state) -> new IonThrusterBlockEntity(PropulsionContent.ION_THRUSTER_BE, pos, state), ION_THRUSTER).build(null));
    public static final BlockEntityType<LiquidBurnerBlockEntity> LIQUID_BURNER_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            id("liquid_burner"), BlockEntityType.Builder.<LiquidBurnerBlockEntity>of(
                    (pos, state) -> new LiquidBurnerBlockEntity(PropulsionContent.LIQUID_BURNER_BE, pos, state), LIQUID_BURNER).build(null));

    private PropulsionContent() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("createpropulsion", path);
    }

    /** The ion thruster's block. */
    static final class ThrusterBlock extends Block implements IBE<IonThrusterBlockEntity> {
        ThrusterBlock(Properties properties) {
            super(properties);
        }

        @Override
        public Class<IonThrusterBlockEntity> getBlockEntityClass() {
            return IonThrusterBlockEntity.class;
        }

        @Override
        public BlockEntityType<? extends IonThrusterBlockEntity> getBlockEntityType() {
            return ION_THRUSTER_BE;
        }
    }
}
