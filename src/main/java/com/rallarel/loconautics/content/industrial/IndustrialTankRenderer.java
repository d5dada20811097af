/*
 * Draws a windowed tank member's share of the controller's fluid as a box. renderSafe returns
 * early when the level is missing, the block is not a windowed tank, there is no controller, the
 * fluid is empty or this row's fill is zero. Otherwise it asks inset for each face's depth, scales
 * the box height by the controller's per-row fill, and emits only the faces a joined tank does not
 * hide. The controller supplies the fluid and the fill for this row and the rows above and below.
 */
package com.rallarel.loconautics.content.industrial;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.createmod.catnip.render.FluidRenderHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Draws the controller's fluid inside windowed tank members as a box inset
 * from every face that does not join another tank. Lateral faces toward a
 * joined tank are not drawn, and the horizontal faces are skipped where the
 * fluid continues into the joined cell above or below.
 */
public class IndustrialTankRenderer extends SafeBlockEntityRenderer<IndustrialTankBlockEntity> {

    /**
     * HULL and CAP exceed the model's 1/16 wall and 1/4 cap depths by 1/128 and 1/512, so fluid
     * faces sit just inside the hull's inner quads and never share a plane with them.
     */
    private static final float HULL = 1 / 16f + 1 / 128f;
    private static final float CAP = 1 / 4f + 1 / 512f;
    /** Smallest drawn fluid height. */
    private static final float MIN_PUDDLE = 1 / 16f;
    /**
     * Float tolerance for deciding whether the fluid box touches its floor or ceiling.
     */
    private static final float EDGE = 1 / 10000f;

    public IndustrialTankRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(IndustrialTankBlockEntity be, float partialTicks, PoseStack ms,
                              MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();
        Level level = be.getLevel();
        if (level == null || !state.is(IndustrialBlocks.TANK.get())
            || !state.getValue(IndustrialTankBlock.WINDOW)) {
            return;
        }

        // Fluid and fill both come from the controller, not from this member, so a member without
        // a controller draws nothing.
        IndustrialTankBlockEntity head = be.getControllerBE();
        if (head == null) {
            return;
        }
        FluidStack fluid = head.getFluid();
        if (fluid.isEmpty()) {
            return;
        }

        BlockPos pos = be.getBlockPos();
        // Fill is asked per row by world Y, with partialTicks passed through; zero or less means
        // this row is dry.
        float fill = head.cellFill(pos.getY(), partialTicks);
        if (fill <= 0) {
            return;
        }

        boolean[] joined = new boolean[6];
        // Indexed by get3DDataValue so the inset and face checks below can look up any side
        // directly.
        for (Direction d : Direction.values()) {
            joined[d.get3DDataValue()] = TankMultiblock.isTank(level, pos.relative(d));
        }
        Direction.Axis axis = state.getValue(IndustrialTankBlock.AXIS);
        float xMin = inset(joined, Direction.WEST, axis);
        float xMax = 1 - inset(joined, Direction.EAST, axis);
        float zMin = inset(joined, Direction.NORTH, axis);
        float zMax = 1 - inset(joined, Direction.SOUTH, axis);
        float floor = inset(joined, Direction.DOWN, axis);
        float ceiling = 1 - inset(joined, Direction.UP, axis);
        float height = ceiling - floor;
        // Fill scales the free height, clamped between MIN_PUDDLE and the full height. With the
        // axis along Y and no tank above or below, floor is about 0.252 and ceiling about 0.748,
        // so height is about 0.496. A fill of 0.05 gives about 0.025, which is raised to 0.0625. A
        // fill above 1 is capped at 0.496.
        height = Math.min(height, Math.max(fill * height, MIN_PUDDLE));
        // lighter-than-air fluids collect at the top
        boolean reversed = fluid.getFluid().getFluidType().isLighterThanAir();
        float yMin = reversed ? ceiling - height : floor;
        float yMax = reversed ? ceiling : floor + height;

        IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid.getFluid());
        TextureAtlasSprite sprite = Minecraft.getInstance()
            .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
            .apply(extensions.getStillTexture(fluid));
        int color = extensions.getTintColor(fluid);

        // Block light sits in bits 4 to 7; the fluid's own light level can only raise it, and the
        // 0xF00000 mask keeps the sky light bits unchanged.
        int luminosity = Math.max((light >> 4) & 0xF, fluid.getFluid().getFluidType().getLightLevel(fluid));
        int packedLight = (light & 0xF00000) | (luminosity << 4);
        VertexConsumer builder = FluidRenderHelper.getFluidBuilder(buffer);

        if (!joined[Direction.WEST.get3DDataValue()]) {
            FluidRenderHelper.renderStillTiledFace(Direction.WEST, zMin, yMin, zMax, yMax, xMin, builder, ms, packedLight, color, sprite);
        }
        if (!joined[Direction.EAST.get3DDataValue()]) {
            FluidRenderHelper.renderStillTiledFace(Direction.EAST, zMin, yMin, zMax, yMax, xMax, builder, ms, packedLight, color, sprite);
        }
        if (!joined[Direction.NORTH.get3DDataValue()]) {
            FluidRenderHelper.renderStillTiledFace(Direction.NORTH, xMin, yMin, xMax, yMax, zMin, builder, ms, packedLight, color, sprite);
        }
        if (!joined[Direction.SOUTH.get3DDataValue()]) {
            FluidRenderHelper.renderStillTiledFace(Direction.SOUTH, xMin, yMin, xMax, yMax, zMax, builder, ms, packedLight, color, sprite);
        }

        // Skip a horizontal face where the fluid reaches a joined cell that
        // holds fluid as well.
        boolean bottomShared = joined[Direction.DOWN.get3DDataValue()]
            && yMin <= floor + EDGE && head.cellFill(pos.getY() - 1, partialTicks) > 0;
        // The bottom stays drawn when a lighter-than-air fluid floats above the floor or the cell
        // below is dry, so the visible box stays closed.
        if (!bottomShared) {
            FluidRenderHelper.renderStillTiledFace(Direction.DOWN, xMin, zMin, xMax, zMax, yMin, builder, ms, packedLight, color, sprite);
        }

        boolean topShared = joined[Direction.UP.get3DDataValue()]
            && yMax >= ceiling - EDGE && head.cellFill(pos.getY() + 1, partialTicks) > 0;
        // The top face is drawn whenever this row is only partly full or the row above holds no
        // fluid.
        if (!topShared) {
            FluidRenderHelper.renderStillTiledFace(Direction.UP, xMin, zMin, xMax, zMax, yMax, builder, ms, packedLight, color, sprite);
        }
    }

    /** Fluid inset from one face: none toward a joined tank, cap depth along
     * the tank axis, hull depth across it. */
    private static float inset(boolean[] joined, Direction side, Direction.Axis axis) {
        // A joined side gets no inset, so the box reaches that cell boundary and continues into
        // the neighbor's fluid.
        if (joined[side.get3DDataValue()]) {
            return 0;
        }

        // For example, with the axis along X, an open WEST face is inset by CAP and an open NORTH
        // face by HULL.
        return side.getAxis() == axis ? CAP : HULL;
    }
}
