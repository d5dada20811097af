// Stand-in for create_bb (the mod names none of its classes, so this package is its mod id): its bogey block and block entity type, registered when the mod loads.
package create_bb;

import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.bogey.StandardBogeyBlock;
import com.simibubi.create.content.trains.bogey.StandardBogeyBlockEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Its bogey is a bogey of Create's kind, in a block and block entity type of its own. */
public final class BbContent {
    private static final ResourceLocation BOGEY_ID = ResourceLocation.fromNamespaceAndPath("create_bb", "bogey");

    public static final StandardBogeyBlock BOGEY = Registry.register(BuiltInRegistries.BLOCK, BOGEY_ID,
            new StandardBogeyBlock(BlockBehaviour.Properties.of(), BogeySizes.SMALL) {
                @Override
                public BlockEntityType<? extends StandardBogeyBlockEntity> getBlockEntityType() {
                    return BbContent.BOGEY_BE;
                }
            });
    public static final BlockEntityType<StandardBogeyBlockEntity> BOGEY_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, BOGEY_ID,
            BlockEntityType.Builder.<StandardBogeyBlockEntity>of((pos, state) -> new StandardBogeyBlockEntity(BbContent.BOGEY_BE, pos, state), BOGEY)
                    .build(null));

    private BbContent() {
    }
}
