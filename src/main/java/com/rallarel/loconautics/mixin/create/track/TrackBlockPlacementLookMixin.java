/*
 * Wraps the Player.getLookAngle call inside getStateForPlacement, so track orientation is judged
 * in the frame of the sub-level holding the clicked position. For a server-side deployer, a look
 * that is almost vertical is replaced by the car's horizontal lead-minus-trail vector. carChord
 * finds that vector by going from the containing sub-level to its registered train and then to
 * that train's car.
 */
package com.rallarel.loconautics.mixin.create.track;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.rallarel.loconautics.common.sable.SubLevelFrames;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer;
import com.simibubi.create.content.trains.track.TrackBlock;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * 트랙 설치 시 TrackBlock.getStateForPlacement가 쓰는 lookAngle을 서브레벨 로컬 좌표로 바꾼다.
 * 서브레벨 밖이면 월드 각 그대로.
 */
@Mixin(value = TrackBlock.class, remap = false)
public abstract class TrackBlockPlacementLookMixin {

    @WrapOperation(method = "getStateForPlacement", at = @At(
        value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;getLookAngle()Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 loconautics$localPlacementLook(Player player, Operation<Vec3> original,
                                                @Local(argsOnly = true) BlockPlaceContext ctx) {
        Vec3 world = original.call(player);
        Level level = ctx.getLevel();
        Vec3 local = SubLevelFrames.lookToLocal(level, ctx.getClickedPos(), world);
        // When lookToLocal hands back the very same object, the world look is used as is; client
        // calls and non-deployer players keep the converted look.
        if (local == world || level.isClientSide || !(player instanceof DeployerFakePlayer)) return local;
        // 서버의 디플로이어: 수평 성분이 0.05 이하로 짧으면 차체 현 방향(로컬 lead-trail)으로 대신한다.
        if (local.x * local.x + local.z * local.z > 2.5E-3) return local;
        // Reached only when the horizontal length squared is at most 2.5E-3. For example, a look
        // of (0.03, -0.99, 0.04) gives 0.0009 + 0.0016 = 0.0025, which is not greater, so it comes
        // here.
        Vec3 chord = carChord(level, ctx);
        // A null chord means no sub-level, id, train, car or endpoint was found, and the short
        // local look is kept.
        return chord == null ? local : chord;
    }

    /**
     * Returns null as soon as any link in the sub-level, train, car and endpoint chain is missing.
     */
    private static Vec3 carChord(Level level, BlockPlaceContext ctx) {
        SubLevel sub = Sable.HELPER.getContaining(level, ctx.getClickedPos());
        if (sub == null || sub.getUniqueId() == null) return null;
        SableTrain.Car car = null;
        SableTrain train = SableTrainRegistry.bySubLevel(sub.getUniqueId());
        if (train != null) car = train.car();
        if (car == null || car.localLead() == null || car.localTrail() == null) return null;
        Vector3dc lead = car.localLead();
        Vector3dc trail = car.localTrail();
        // Y is zeroed and the vector is not normalized. Lead (4, 1, 2) and trail (0, 1, 2) give
        // (4, 0, 0).
        return new Vec3(lead.x() - trail.x(), 0, lead.z() - trail.z());
    }
}
