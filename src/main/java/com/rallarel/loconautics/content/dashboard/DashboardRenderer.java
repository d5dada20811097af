/*
 * Places the dashboard's panel for PanelRenderer by turning the pose to the block's facing and
 * then tilting it back, so the inherited panel drawing lands on the slanted board.
 */
package com.rallarel.loconautics.content.dashboard;

import com.rallarel.loconautics.content.controls.panel.PanelRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class DashboardRenderer extends PanelRenderer<DashboardBlockEntity>
{
	public DashboardRenderer(BlockEntityRendererProvider.Context context)
	{
		super(context);
	}

	@Override
	protected void applyPartTransform(PoseStack ms, BlockState state)
	{
		placeBoard(ms, state);
	}

	/**
	 * The panel's block-space transform: turned to the block's facing, then tilted 22.5 degrees about the
	 * block-local X axis.
	 */
	public static void placeBoard(PoseStack ms, BlockState state)
	{
		Direction facing = state.getValue(DashboardBlock.FACING);
		// Turns the horizontal index into a yaw in 90-degree steps offset by half a turn; for
		// example index 2 gives ((2 + 2) % 4) * 90 = 0 degrees, and index 0 gives 180.
		int yaw = ((facing.get2DDataValue() + 2) % 4) * 90;

		// Rotates about the block centre, so the turn keeps the board inside its own block space.
		ms.translate(0.5, 0.5, 0.5);
		ms.mulPose(Axis.YP.rotationDegrees(-Mth.wrapDegrees(yaw)));
		ms.translate(-0.5, -0.5, -0.5);
		// Moves the pivot to 14/16 up on the block's far z edge, tilts there by 15 + 7.5 = 22.5
		// degrees, and then steps back 1 + 1/16 along the tilted z axis.
		ms.translate(0.0f, 14f / 16f, 1f);
		ms.mulPose(Axis.XP.rotationDegrees(-15f - 7.5f));
		ms.translate(0f, 0f, -1f - 1f / 16f);
	}
}
