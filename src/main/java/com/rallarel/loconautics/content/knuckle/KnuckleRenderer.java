package com.rallarel.loconautics.content.knuckle;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.common.copycat.CopycatPlacement;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Renders the knuckle arm. At rest the arm points along the block's facing; while connecting or releasing it turns
 * towards the partner hinge, stretches across half the gap and plays the hand, coupling and pin keyframes, all driven
 * by {@link KnuckleBlockEntity#animationClip}. Keyframe times are in clip-seconds, up to
 * {@link KnuckleTuning#CLIP_LENGTH}.
 */
public class KnuckleRenderer extends SmartBlockEntityRenderer<KnuckleBlockEntity> {

    /**
     * One model pixel in block units. The pivots below are given in pixels.
     */
    private static final float PX = 1f / 16f;

    private static final float ARM_HINGE_X = 0.5f;
    private static final float ARM_HINGE_Z = 13 * PX;
    private static final float STRETCH_ANCHOR_Z = 15 * PX;
    private static final float STRETCH_LENGTH = 3 * PX;
    private static final float HAND_PIVOT_Y = 13 * PX;
    private static final float COUPLING_PIVOT_X = 13.5f * PX;
    private static final float COUPLING_PIVOT_Y = 9 * PX;
    private static final float COUPLING_PIVOT_Z = PX / 2;
    private static final float PIN_PIVOT_X = 0.5f;
    private static final float PIN_PIVOT_Y = 14 * PX;
    private static final float PIN_PIVOT_Z = 5 * PX;

    /**
     * Keyframe rows are {clip seconds, degrees}. Times must ascend for sample, and none passes
     * CLIP_LENGTH.
     */
    private static final float[][] HAND_YAW = {
            {0.0f, 0.0f},
            {0.5f, -7.5f},
            {1.0f, -10.0f},
            {1.5833f, -13.75f},
            {2.0f, 0.0f},
    };
    private static final float[][] COUPLING_YAW = {
            {1.25f, -22.5f},
            {1.8333f, -6.11f},
            {2.0f, 0.0f},
    };
    private static final float[][] PIN_YAW = {
            {1.3333f, -22.5f},
            {1.5f, 0.0f},
    };
    /**
     * The pin sits one pixel up until 1.8333 s, then drops back to 0 by 2.0.
     */
    private static final float[][] PIN_LIFT = {
            {1.8333f, 1.0f},
            {2.0f, 0.0f},
    };

    /**
     * Draw-in in pixels, from 16 at clip 0 down to 0 at clip 2. It is split between the two sides.
     */
    private static final float[][] DRAW_IN = {
            {0.0f, 144f / 9f},
            {0.5f, 99f / 9f},
            {1.0f, 72f / 9f},
            {1.25f, 45f / 9f},
            {1.5f, 36f / 9f},
            {2.0f, 0.0f},
    };

    /** How far each arm is kept back from the midpoint between the hinges. */
    private static final float ARM_REACH = 13 * PX;

    /** Where the partner hinge sits, its outward normal already back in THIS block entity's local space. */
    private record Mate(Vector3d hinge, Vector3d wallOutward, boolean controller) {
    }

    /**
     * Separate clippers let the own wall plane and the partner wall plane coexist within one
     * render.
     */
    private final WallClipVertexConsumer ownWall = new WallClipVertexConsumer();
    private final WallClipVertexConsumer partnerWall = new WallClipVertexConsumer();

    public KnuckleRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(KnuckleBlockEntity be, float partialTicks, PoseStack ps,
                              MultiBufferSource bufferSource, int light, int overlay) {
        Direction myFacing = be.getBlockState().getValue(KnuckleBlock.FACING);
        BlockPos myPos = be.getBlockPos();
        BlockState state = be.getBlockState();
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.cutoutMipped());
        // Copied before any translate, so both wall planes are expressed in the block entity's
        // unshifted space.
        Matrix4f base = new Matrix4f(ps.last().pose());

        // Every return path below pops this push.
        ps.pushPose();
        ps.translate(0.0f, CopycatPlacement.CENTER.blocks(), 0.0f);

        Vector3d ownHinge = KnuckleBlockEntity.hingeLocal(myPos, myFacing);
        double restX = ownHinge.x - myPos.getX();
        double restZ = ownHinge.z - myPos.getZ();
        float restYaw = facingYaw(myFacing);

        // Clip the own arm against the wall at the hinge, facing away from the block's facing.
        ownWall.begin(buffer, base,
                (float) restX, 0.5f, (float) restZ, -myFacing.getStepX(), 0.0f, -myFacing.getStepZ());

        // A releasing knuckle still looks up its partner so the arm can retract.
        Mate mate = (be.isConnected() || be.isReleasing()) ? partnerMate(be) : null;
        Vector3d partnerHinge = mate == null ? null : mate.hinge();
        // A connected pair with a found partner hinge. A releasing knuckle draws only its own arm.
        boolean live = partnerHinge != null && be.isConnected();
        double dx = partnerHinge == null ? 0.0 : partnerHinge.x - ownHinge.x;
        double dz = partnerHinge == null ? 0.0 : partnerHinge.z - ownHinge.z;
        double dist = Math.hypot(dx, dz);
        float clip = be.animationClip(dist, partialTicks);
        // Without a partner hinge the hand stays at its first keyframe.
        float handClip = partnerHinge == null ? 0.0f : clip;
        if (partnerHinge == null || clip <= 0.0f) {
            // No partner or no progress: draw the arm at rest.
            renderArm(ps, ownWall, state, light, clip, 0.0f, restX, restZ, restYaw);
            ps.popPose();
            return;
        }

        // Coincident hinges give no direction to aim at.
        if (dist < 1e-6) {
            ps.popPose();
            return;
        }
        // Clip runs from 0 to 2, so blend runs from 0 at rest to 1 when fully aimed.
        float blend = clip / 2.0f;
        float aim = (float) Math.toDegrees(Math.atan2(dz, dx));
        // degreesDifference gives the shortest signed turn, so the arm never swings the long way
        // round.
        float ownYaw = restYaw + Mth.degreesDifference(restYaw, aim) * blend;

        // Each side takes half of the draw-in.
        float drawHalf = sample(DRAW_IN, clip) * PX * 0.5f;
        // The stretch arm covers only this side's half of the gap.
        float shank = Math.max(0.0f, (float) (dist * 0.5) - ARM_REACH - drawHalf) * blend;
        // Example: dist 3 at clip 2 gives drawHalf 0 and shank 1.5 − 0.8125 = 0.6875, a Z scale of
        // about 3.67.
        ps.pushPose();
        ps.translate(restX, 0.0, restZ);
        ps.mulPose(Axis.YP.rotationDegrees(modelYaw(ownYaw)));
        ps.translate(-ARM_HINGE_X, 0.0f, -ARM_HINGE_Z);
        // Scaling between the translates to and from STRETCH_ANCHOR_Z makes the stretch model grow
        // from that point.
        ps.translate(0.0f, 0.0f, STRETCH_ANCHOR_Z);
        ps.scale(1.0f, 1.0f, shank / STRETCH_LENGTH);
        ps.translate(0.0f, 0.0f, -STRETCH_ANCHOR_Z);
        CachedBuffers.partial(LoconauticsPartialModels.KNUCKLE_STRETCH_ARM, state)
                .light(light).renderInto(ps, ownWall);
        ps.popPose();

        // While connected, only the controller draws the arms, for both sides.
        if (live && !mate.controller()) {
            ps.popPose();
            return;
        }

        double ux = dx / dist;
        double uz = dz / dist;
        // Midpoint of the two hinges in this block's space. Each arm stops reach short of it, on
        // its own side.
        double cx = (ownHinge.x + partnerHinge.x) * 0.5 - myPos.getX();
        double cz = (ownHinge.z + partnerHinge.z) * 0.5 - myPos.getZ();
        double reach = ARM_REACH + drawHalf;

        renderArm(ps, ownWall, state, light, clip, handClip,
                Mth.lerp(blend, restX, cx - ux * reach),
                Mth.lerp(blend, restZ, cz - uz * reach), ownYaw);

        if (live) {
            // The partner wall plane passes through the partner hinge, with normal
            // Mate.wallOutward.
            partnerWall.begin(buffer, base,
                    (float) (partnerHinge.x - myPos.getX()), 0.5f, (float) (partnerHinge.z - myPos.getZ()),
                    (float) mate.wallOutward().x, 0.0f, (float) mate.wallOutward().z);
            // The partner's arm, facing back and clipped against the partner's wall.
            renderArm(ps, partnerWall, state, light, clip, handClip,
                    Mth.lerp(blend, partnerHinge.x - myPos.getX(), cx + ux * reach),
                    Mth.lerp(blend, partnerHinge.z - myPos.getZ(), cz + uz * reach), ownYaw + 180.0f);
        }

        ps.popPose();
    }

    /** One hand/coupling/pin bone chain at the given position and yaw. */
    private static void renderArm(PoseStack ps, VertexConsumer buffer, BlockState state, int light,
                                  float clip, float handClip, double x, double z, float yaw) {
        ps.pushPose();
        ps.translate(x, 0.0, z);
        // modelYaw maps an aim of 0 (along +X) to −90 degrees of model rotation.
        ps.mulPose(Axis.YP.rotationDegrees(modelYaw(yaw)));
        ps.translate(-ARM_HINGE_X, 0.0f, -ARM_HINGE_Z);

        // The hand transform stays on the stack, so the coupling and pin move with the hand.
        handBone(ps, handClip);
        CachedBuffers.partial(LoconauticsPartialModels.KNUCKLE_HAND, state)
                .light(light).renderInto(ps, buffer);

        ps.pushPose();
        ps.translate(COUPLING_PIVOT_X, COUPLING_PIVOT_Y, COUPLING_PIVOT_Z);
        ps.mulPose(Axis.YP.rotationDegrees(sample(COUPLING_YAW, clip)));
        ps.translate(-COUPLING_PIVOT_X, -COUPLING_PIVOT_Y, -COUPLING_PIVOT_Z);
        CachedBuffers.partial(LoconauticsPartialModels.KNUCKLE_COUPLING, state)
                .light(light).renderInto(ps, buffer);
        ps.popPose();

        ps.translate(PIN_PIVOT_X, PIN_PIVOT_Y + sample(PIN_LIFT, clip) * PX, PIN_PIVOT_Z);
        ps.mulPose(Axis.YP.rotationDegrees(sample(PIN_YAW, clip)));
        ps.translate(-PIN_PIVOT_X, -PIN_PIVOT_Y, -PIN_PIVOT_Z);
        CachedBuffers.partial(LoconauticsPartialModels.KNUCKLE_PIN, state)
                .light(light).renderInto(ps, buffer);
        ps.popPose();
    }

    private static void handBone(PoseStack ps, float clip) {
        ps.translate(ARM_HINGE_X, HAND_PIVOT_Y, ARM_HINGE_Z);
        ps.mulPose(Axis.YP.rotationDegrees(sample(HAND_YAW, clip)));
        ps.translate(-ARM_HINGE_X, -HAND_PIVOT_Y, -ARM_HINGE_Z);
    }

    /** Keyframe evaluation. Pins at either end of {@code keys}, linear between. */
    private static float sample(float[][] keys, float seconds) {
        // Example: DRAW_IN at 0.25 is halfway between 16 and 11, giving 13.5.
        if (seconds <= keys[0][0]) {
            return keys[0][1];
        }
        for (int i = 1; i < keys.length; i++) {
            if (seconds > keys[i][0]) {
                continue;
            }
            float span = keys[i][0] - keys[i - 1][0];
            // A zero-length span between duplicate times jumps straight to the later value.
            float t = span <= 0.0f ? 1.0f : (seconds - keys[i - 1][0]) / span;
            return Mth.lerp(t, keys[i - 1][1], keys[i][1]);
        }
        // Past the last key, its value holds.
        return keys[keys.length - 1][1];
    }

    /** Converts an aim angle in degrees to the model's Y rotation. */
    private static float modelYaw(float aimDegrees) {
        // Aim 0 gives −90 and aim 90 gives −180.
        return -(aimDegrees + 90.0f);
    }

    private static float facingYaw(Direction facing) {
        // EAST gives 0, SOUTH 90, WEST 180 and NORTH −90, the same atan2(dz, dx) convention used
        // for aim.
        return (float) Math.toDegrees(Math.atan2(facing.getStepZ(), facing.getStepX()));
    }

    /**
     * The partner's hinge and wall in THIS block entity's local space, or {@code null} when the partner or
     * either render pose is unavailable.
     *
     * <p>The partner's hinge goes partner-local → world → this block entity's local, and its outward normal is
     * taken from the partner facing through the partner pose.</p>
     */
    private static Mate partnerMate(KnuckleBlockEntity be) {
        BlockPos partnerPos = be.getPartnerLocalPos();
        ClientLevel clientLevel = Minecraft.getInstance().level;
        if (clientLevel == null || partnerPos == null) {
            return null;
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(clientLevel);
        if (container == null || !(container.getSubLevel(be.getPartnerSubLevelId()) instanceof ClientSubLevel partnerSub)) {
            return null;
        }
        ClientSubLevel ownSub = Sable.HELPER.getContainingClient(be);
        Pose3dc ownPose = ownSub != null ? ownSub.renderPose() : null;
        if (ownPose == null) {
            return null;
        }
        BlockEntity partnerBe = partnerSub.getLevel().getBlockEntity(partnerPos);
        if (!(partnerBe instanceof KnuckleBlockEntity)) {
            return null;
        }

        Pose3dc partnerPose = partnerSub.renderPose();
        Direction partnerFacing = partnerBe.getBlockState().getValue(KnuckleBlock.FACING);
        Vector3d hinge = KnuckleBlockEntity.hingeLocal(partnerPos, partnerFacing);
        // The hinge goes from partner-local to world, then from world into this sublevel's local
        // space.
        partnerPose.transformPosition(hinge);
        ownPose.transformPositionInverse(hinge);

        Vector3d outward = new Vector3d(-partnerFacing.getStepX(), 0.0, -partnerFacing.getStepZ());
        // The outward normal passes through the same two poses as the hinge.
        partnerPose.transformNormal(outward);
        ownPose.transformNormalInverse(outward);
        // controller is asked of this block entity, checked against its own sublevel id.
        return new Mate(hinge, outward, be.isController(ownSub.getUniqueId()));
    }
}
