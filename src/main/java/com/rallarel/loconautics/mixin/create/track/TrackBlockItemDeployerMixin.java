/*
 * Runs at the head of TrackBlockItem.useOn and acts only for a deployer fake player whose own
 * block position lies on a train. For such a use, both connection components are stripped from the
 * held stack first, and only then is the clicked block examined.
 */
package com.rallarel.loconautics.mixin.create.track;

import com.rallarel.loconautics.trainphysics.actors.TrainActorControls;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockItem;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 기차 위의 디플로이어 가짜 플레이어는 트랙 연결 상태(TRACK_CONNECTING_FROM,
 * TRACK_EXTENDED_CURVE)를 아이템에 남기지 않는다. 기존 트랙 블록을 클릭하면 PASS를 돌려
 * 연결을 시작하지 않는다. 기차 밖의 디플로이어는 일반 배치로 남는다.
 */
@Mixin(value = TrackBlockItem.class, remap = false)
public abstract class TrackBlockItemDeployerMixin {

    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void loconautics$deployerNeverBindsTrack(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
        // Real players, other entities and a null player fall through to the unchanged useOn.
        if (!(context.getPlayer() instanceof DeployerFakePlayer deployer)) return;
        if (!TrainActorControls.onTrain(context.getLevel(), deployer.blockPosition())) return;
        ItemStack stack = context.getItemInHand();
        // Both removals happen before the block check, so even a click on a non-track block leaves
        // the stack with no pending connection.
        stack.remove(AllDataComponents.TRACK_CONNECTING_FROM);
        stack.remove(AllDataComponents.TRACK_EXTENDED_CURVE);
        // Only an existing track block cancels useOn; other targets continue into the original
        // placement with the already cleared stack.
        if (context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof ITrackBlock)
            cir.setReturnValue(InteractionResult.PASS);
    }
}
