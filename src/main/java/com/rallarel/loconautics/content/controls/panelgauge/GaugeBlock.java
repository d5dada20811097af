/*
 * Gives the panel gauge block its break effect: when it is destroyed on the client, debris
 * particles are taken from a solid block chosen by the front face of the first gauge part found on
 * the panel, and are spread over every box of the block's shape. particleStateAt resolves that
 * face through the panel block entity, particleBlock maps it to a block state, and
 * spawnBreakParticles places the particles. The client extension returned by clientExtensions ties
 * these together. The block entity class and type come from GaugeBlockEntity and its registry
 * entry.
 */
package com.rallarel.loconautics.content.controls.panelgauge;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlock;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;

public class GaugeBlock extends PanelBlock implements IBE<GaugeBlockEntity> {
    public static final MapCodec<GaugeBlock> CODEC = simpleCodec(GaugeBlock::new);

    /**
     * Face indices stored in a gauge's front value, which read and configure clamp to 0..3; index
     * 3, the default front, falls to the switch's default branch.
     */
    private static final int FRONT_RED = 0;
    private static final int FRONT_LIGHT_GRAY = 1;
    private static final int FRONT_BRASS = 2;

    public GaugeBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends FaceAttachedHorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /** The solid block whose particles a gauge face shows. */
    private static BlockState particleBlock(int front) {
        BlockState state = switch (front) {
            case FRONT_RED -> Blocks.REDSTONE_BLOCK.defaultBlockState();
            case FRONT_LIGHT_GRAY -> Blocks.ANDESITE.defaultBlockState();
            // Named blocks are resolved by registry id on each call; if the id resolves to null or
            // air, lookup returns the iron block instead, so the particle state is never air.
            case FRONT_BRASS -> lookup("create:brass_block");
            default -> lookup("create:industrial_iron_block");
        };
        return state;
    }

    private static BlockState lookup(String id) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        return block == null || block == Blocks.AIR
                ? Blocks.IRON_BLOCK.defaultBlockState()
                : block.defaultBlockState();
    }

    private static BlockState particleStateAt(BlockGetter level, BlockPos pos) {
        // Scans slots in PanelSlot declaration order and uses the face of the first gauge part; a
        // position with no panel entity or no gauge shows the default face, which resolves through
        // the default branch.
        PanelBlockEntity panel = panelAt(level, pos);
        if (panel != null) {
            for (PanelSlot slot : PanelSlot.values()) {
                PanelPart part = panel.getPart(slot);
                if (part instanceof GaugeBlockEntity.Gauge gauge) {
                    return particleBlock(gauge.front());
                }
            }
        }
        return particleBlock(GaugeBlockEntity.DEFAULT_FRONT);
    }

    // Emits debris spread across every box of the gauge's own shape.
    private static void spawnBreakParticles(Level level, BlockPos pos, BlockState state, BlockState particle) {
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, particle);
        double step = 0.25;
        state.getShape(level, pos).forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            // Cell counts per axis: a full-width box of 1.0 gives ceil(1.0 / 0.25) = 4 cells, a
            // 0.1 thin plate gives ceil(0.4) = 1, and the max keeps even a zero-size box at one
            // particle.
            int nx = Math.max(1, (int) Math.ceil((x1 - x0) / step));
            int ny = Math.max(1, (int) Math.ceil((y1 - y0) / step));
            int nz = Math.max(1, (int) Math.ceil((z1 - z0) / step));
            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < ny; j++) {
                    for (int k = 0; k < nz; k++) {
                        // Each particle sits at the centre of its cell and moves outward from the
                        // box's centre; with 4 cells the fractions are 0.125, 0.375, 0.625 and
                        // 0.875, so velocities run from -0.375 to 0.375.
                        double fx = (i + 0.5) / nx;
                        double fy = (j + 0.5) / ny;
                        double fz = (k + 0.5) / nz;
                        level.addParticle(debris,
                                pos.getX() + x0 + fx * (x1 - x0),
                                pos.getY() + y0 + fy * (y1 - y0),
                                pos.getZ() + z0 + fz * (z1 - z0),
                                fx - 0.5, fy - 0.5, fz - 0.5);
                    }
                }
            }
        });
    }

    public static IClientBlockExtensions clientExtensions() {
        return new IClientBlockExtensions() {
            @Override
            public boolean addDestroyEffects(BlockState state, Level level, BlockPos pos, ParticleEngine manager) {
                spawnBreakParticles(level, pos, state, particleStateAt(level, pos));
                // Returning true tells the client not to add its own default break particles on
                // top of these.
                return true;
            }
        };
    }

    @Override
    public Class<GaugeBlockEntity> getBlockEntityClass() {
        return GaugeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends GaugeBlockEntity> getBlockEntityType() {
        return BoilerBlocks.LOCOMOTIVE_GAUGE_BE.get();
    }
}
