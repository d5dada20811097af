package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlock;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleValidity;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyBlockEntity;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * "이 기관차는 지금 자동 주행을 받을 수 있는가" 의 판정.
 *
 * <p>검사는 단락 순서로 돈다. 불가의 원인이 복수일 때 드러나는 것은 가장 먼저
 * 걸리는 것, 즉 ① 컨트롤러 앞의 운전자 ② 보일러 체인 ③ 기어박스/링크.
 */
public final class ScheduleReadiness {

    private ScheduleReadiness() {
    }

    /** 준비 판정. 불가면 reasonKey 에 사유 키가 담긴다. */
    public record Result(boolean ok, String reasonKey) {
        static final Result PASS = new Result(true, null);

        static Result fail(String key) {
            return new Result(false, key);
        }
    }

    /**
     * 수락 판정: 서브레벨이 로드되어 있고, 컨트롤러 앞에 운전자가 있으며,
     * 구동 계통이 배선되어 있다. 기어박스 기관차는 돌고 있어야 한다.
     */
    public static Result check(ServerSubLevel sub, AnalogControllerBlockEntity controller, UUID trainId) {
        // The checks run in reporting order, and each return ends the check. Moving a check
        // changes which reason the player sees.
        if (sub == null || sub.isRemoved()) return Result.fail("no_sub_level");
        // 등록이 끝났어야 한다.
        if (sub.getPlot().getLoadedChunks().isEmpty()) return Result.fail("not_loaded");
        if (controller == null) return Result.fail("no_controller");
        BlockPos seat = driverSeat(sub, trainId);
        // The driver is checked before any hardware, so a train without a seated driver always
        // reports no_driver.
        if (seat == null || !atControls(controller, seat)) return Result.fail("no_driver");
        BoilerBogeyBlockEntity boilerBogey = LocomotiveHardware.boilerBogey(sub, controller);
        // Having a boiler bogey selects the boiler path only. The axle and gearbox checks below
        // are never run for it.
        if (boilerBogey != null) return checkBoiler(controller, boilerBogey);
        BearingAxleBlockEntity axle = BearingAxleValidity.resolve(sub);
        if (axle == null) return Result.fail("invalid_bearing_axle");
        List<TransmissionBlockEntity> gearboxes = SubLevelBlocks.findAll(sub, TransmissionBlockEntity.class);
        if (gearboxes.isEmpty()) return Result.fail("no_transmission");
        TransmissionBlockEntity gearbox = null;
        // The first gearbox that links OK is used. When none links, the reason is taken from the
        // first gearbox in the list only.
        for (TransmissionBlockEntity g : gearboxes) {
            if (LocomotiveHardware.link(g, axle) == LocomotiveHardware.Link.OK) { gearbox = g; break; }
        }
        if (gearbox == null) {
            return Result.fail(LocomotiveHardware.linkKey(LocomotiveHardware.link(gearboxes.get(0), axle)));
        }
        LocomotiveHardware.Result wiring = LocomotiveHardware.validate(controller, gearbox, axle);
        if (!wiring.ok()) return Result.fail(wiring.messageKey());
        // Direction is ignored. Any speed below 0.001 in either sense counts as stopped.
        if (Math.abs(gearbox.getSpeed()) < 0.001f) return Result.fail("no_rotation");
        return Result.PASS;
    }

    private static Result checkBoiler(AnalogControllerBlockEntity controller, BoilerBogeyBlockEntity bogey) {
        // Wiring is checked before the boiler itself, so a miswired bogey reports the wiring key
        // even with no boiler.
        LocomotiveHardware.Result wiring = LocomotiveHardware.validate(controller, bogey);
        if (!wiring.ok()) return Result.fail(wiring.messageKey());
        FireboxBlockEntity boiler = bogey.boiler();
        if (boiler == null) return Result.fail("no_boiler");
        if (!boiler.hasValidStructure()) return Result.PASS;
        return boiler.drivePressure() > 0f ? Result.PASS : Result.fail("no_boiler_fire");
    }

    /**
     * 운전석 좌표: 모자를 쓰고 불이 붙은 블레이즈 버너가 있으면 그 자리, 그 외에는
     * 이 기차를 모는 생명체가 탄 탈것의 자리.
     */
    @Nullable
    public static BlockPos driverSeat(ServerSubLevel sub, UUID trainId) {
        // A hatted, lit burner takes priority over any rider and is not matched against trainId.
        // The first one found wins.
        for (BlazeBurnerBlockEntity burner : SubLevelBlocks.findAll(sub, BlazeBurnerBlockEntity.class)) {
            if (burner.hat && burner.getHeatLevelFromBlock() != BlazeBurnerBlock.HeatLevel.NONE) {
                return burner.getBlockPos();
            }
        }
        // 경계 상자의 최댓값은 블록 좌표라 한 칸씩 넓혀 블록 전체를 덮는다.
        BoundingBox3ic bb = sub.getPlot().getBoundingBox();
        AABB aabb = new AABB(bb.minX(), bb.minY(), bb.minZ(),
                bb.maxX() + 1, bb.maxY() + 1, bb.maxZ() + 1);
        for (LivingEntity e : sub.getLevel().getEntitiesOfClass(LivingEntity.class, aabb)) {
            // Only riders with a vehicle count. The seat is the block containing the vehicle's
            // position, not the rider's.
            if (e.getVehicle() != null && ScheduleConductor.drives(e, trainId)) {
                return BlockPos.containing(e.getVehicle().position());
            }
        }
        return null;
    }

    /** 이 좌석이 컨트롤러 바로 앞(같은 높이 또는 한 칸 아래)인가. */
    public static boolean atControls(AnalogControllerBlockEntity controller, BlockPos seat) {
        return atControls(controller.getBlockState(), controller.getBlockPos(), seat);
    }

    private static boolean atControls(BlockState controller, BlockPos controllerPos, BlockPos seat) {
        // The front is one block along FACING. For example, a controller at (10,64,5) facing north
        // has its front at (10,64,4), so seats at (10,64,4) or (10,63,4) match.
        BlockPos front = controllerPos.relative(controller.getValue(HorizontalDirectionalBlock.FACING));
        return seat.getX() == front.getX() && seat.getZ() == front.getZ()
                && (seat.getY() == front.getY() || seat.getY() == front.getY() - 1);
    }

    /**
     * 좌석에 앉아 있고, 주변(수평 이웃의 같은 높이 또는 한 칸 위)의 컨트롤러 바로 앞인가.
     */
    public static boolean seatedAtControls(LivingEntity rider) {
        if (!(rider.getVehicle() instanceof SeatEntity)) return false;
        BlockPos seat = BlockPos.containing(rider.getVehicle().position());
        // This is the inverse of atControls. Since the seat may sit one below the front block, the
        // controller is searched at the seat's height and one block above. atControls then
        // confirms it faces this seat.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int dy = 0; dy <= 1; dy++) {
                BlockPos cp = seat.relative(d).above(dy);
                BlockState cs = rider.level().getBlockState(cp);
                if (cs.getBlock() instanceof AnalogControllerBlock && atControls(cs, cp, seat)) return true;
            }
        }
        return false;
    }

    /**
     * 기차의 전진/후진 제어 도달 상태. {@link #FORWARD} 는 판정할 수 없을 때의 기본값이다.
     */
    public record Reach(boolean forward, boolean backward) {
        static final Reach FORWARD = new Reach(true, false);
    }

    /**
     * 이 기차가 어느 방향들로 제어 도달 안에 있는가. 구동 중인 컨트롤러와 서브의
     * 배선된 다른 컨트롤러 중 {@code axleFront} 쪽(또는 그 반대쪽)을 보는 것이 있으면
     * 그 방향이 열린다. 구동 컨트롤러나 방향을 모르면, 또는 어느 쪽도 열리지 않으면
     * 전진만 연다.
     */
    public static Reach reach(@Nullable ServerSubLevel sub, UUID train, @Nullable Direction axleFront) {
        AnalogControllerBlockEntity c = drivenController(sub, train);
        if (c == null || axleFront == null) return Reach.FORWARD;
        boolean fwd = looksAlong(c, axleFront);
        boolean back = looksAlong(c, axleFront.getOpposite());
        // 같은 서브의 배선된 다른 컨트롤러가 보는 방향도 합친다.
        for (AnalogControllerBlockEntity other : SubLevelBlocks.findAll(sub, AnalogControllerBlockEntity.class)) {
            // The driven controller was already counted. Controllers that fail wiring validation
            // add no direction.
            if (other == c || !LocomotiveHardware.validate(sub, other).ok()) continue;
            fwd |= looksAlong(other, axleFront);
            back |= looksAlong(other, axleFront.getOpposite());
        }
        // Never returns (false, false); a train always has at least the forward direction.
        if (!fwd && !back) return Reach.FORWARD;
        return new Reach(fwd, back);
    }

    /** 컨트롤러가 바라보는 방향의 반대가 {@code direction} 인가. */
    public static boolean looksAlong(AnalogControllerBlockEntity c, Direction direction) {
        Direction facing = c.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // For example, a controller facing north looks along SOUTH.
        return facing.getOpposite() == direction;
    }

    /** 좌석 좌표 바로 뒤에 있는 첫 컨트롤러. */
    @Nullable
    public static AnalogControllerBlockEntity controllerAt(ServerSubLevel sub, BlockPos seat) {
        // If several controllers match, the first one in findAll order wins.
        for (AnalogControllerBlockEntity c : SubLevelBlocks.findAll(sub, AnalogControllerBlockEntity.class)) {
            if (atControls(c, seat)) return c;
        }
        return null;
    }

    /** 이 기차를 지금 몰고 있는 컨트롤러 — 운전석을 찾고 그 자리에 붙은 컨트롤러를 낸다. */
    @Nullable
    public static AnalogControllerBlockEntity drivenController(@Nullable ServerSubLevel sub, UUID train) {
        if (sub == null || sub.isRemoved()) return null;
        BlockPos seat = driverSeat(sub, train);
        return seat == null ? null : controllerAt(sub, seat);
    }
}
