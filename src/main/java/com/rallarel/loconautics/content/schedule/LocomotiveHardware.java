package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlock;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleValidity;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyBlockEntity;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;

/**
 * Checks which locomotive hardware an analog controller drives, and how a controller's
 * frequencies pair with it.
 *
 * <p>Hardware is either a <b>transmission</b> with a linked {@link BearingAxleBlock} drive axle,
 * or a <b>boiler bogey</b>, which is only considered when the sub-level has no transmission.
 */
public final class LocomotiveHardware {

    /**
     * This class has static helpers only and is never instantiated.
     */
    private LocomotiveHardware() {}

    /** The outcome of validating an analog controller against a contraption. {@code messageKey} names the failure. */
    public record Result(boolean ok, String messageKey) {
        static Result pass() { return new Result(true, null); }
        static Result fail(String key) { return new Result(false, key); }
    }

    /**
     * How a transmission relates to a drive axle. It must sit on the axle's shaft face, with its
     * axis along the axle's front axis.
     */
    public enum Link { OK, NOT_TOUCHING, WRONG_SIDE, WRONG_AXIS }

    /**
     * A vehicle's transmission drivetrain: the transmission, the drive axle, and the problem with them.
     *
     * @param problem the lang key of the problem, or {@code null} when the drivetrain is complete
     * @param transmission the transmission, or {@code null} when there isn't exactly one
     * @param axle the drive axle, or {@code null} when there isn't one
     */
    public record Drivetrain(String problem,
                             TransmissionBlockEntity transmission,
                             BearingAxleBlockEntity axle) {
        public boolean ok() { return problem == null; }
    }

    /** The placement check between a transmission and a drive axle. */
    public static Link link(TransmissionBlockEntity transmission, BearingAxleBlockEntity axle) {
        BlockState axleState = axle.getBlockState();
        // A block that is no longer a bearing axle is reported as not touching.
        if (!(axleState.getBlock() instanceof BearingAxleBlock)) return Link.NOT_TOUCHING;
        BlockPos shaftPos = axle.getBlockPos().relative(BearingAxleBlock.shaftFace(axleState));
        // Adjacent on any face other than the shaft face counts as the wrong side. Anything
        // farther away is not touching.
        if (!transmission.getBlockPos().equals(shaftPos))
            return transmission.getBlockPos().distManhattan(axle.getBlockPos()) == 1
                 ? Link.WRONG_SIDE : Link.NOT_TOUCHING;
        return transmission.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis()
                == BearingAxleBlock.front(axleState).getAxis() ? Link.OK : Link.WRONG_AXIS;
    }

    /** The lang key behind a link verdict, or {@code null} when it is {@link Link#OK}. */
    public static String linkKey(Link link) {
        return switch (link) {
            case OK -> null;
            case NOT_TOUCHING -> "transmission_not_touching";
            case WRONG_SIDE -> "transmission_wrong_side";
            case WRONG_AXIS -> "transmission_wrong_axis";
        };
    }

    /**
     * Resolves a vehicle's transmission drivetrain. Needs exactly one transmission and a valid drive
     * axle; the first valid axle linked to the transmission wins, otherwise the problem of the first
     * valid axle is reported.
     */
    public static Drivetrain drivetrain(ServerSubLevel sub) {
        List<TransmissionBlockEntity> transmissions = SubLevelBlocks.findAll(sub, TransmissionBlockEntity.class);
        List<BearingAxleBlockEntity> axles = SubLevelBlocks.findAll(sub, BearingAxleBlockEntity.class);
        // This is null unless there is exactly one transmission. The two checks below return first
        // in every other case.
        TransmissionBlockEntity transmission = transmissions.size() == 1 ? transmissions.get(0) : null;
        // Empty is checked before many, so each count maps to exactly one key.
        if (transmissions.isEmpty()) return new Drivetrain("no_transmission", null, null);
        if (transmissions.size() > 1) return new Drivetrain("many_transmissions", null, null);
        if (axles.isEmpty()) return new Drivetrain("no_bearing_axle", transmission, null);
        List<BearingAxleBlockEntity> valid = BearingAxleValidity.valid(sub);
        // With no valid axle, the first axle found is blamed. A wrong axis is named as such, and
        // every other status reads as a missing bogey.
        if (valid.isEmpty()) {
            BearingAxleBlockEntity first = axles.get(0);
            String key = first.getValidity() == BearingAxleValidity.Status.WRONG_AXIS
                    ? "bearing_axle_wrong_axis" : "bearing_axle_no_bogey";
            return new Drivetrain(key, transmission, first);
        }
        // The first valid axle, in findAll order, that is placed correctly wins. Only placement is
        // checked here, not frequencies.
        for (BearingAxleBlockEntity axle : valid)
            if (link(transmission, axle) == Link.OK) return new Drivetrain(null, transmission, axle);
        BearingAxleBlockEntity first = valid.get(0);
        // When no valid axle links, the verdict for the first valid axle is reported.
        return new Drivetrain(linkKey(link(transmission, first)), transmission, first);
    }

    /**
     * The boiler bogey this controller drives, if the sub-level has no transmission: the first bogey
     * whose links match the controller, else the first bogey, else {@code null}.
     */
    @Nullable
    public static BoilerBogeyBlockEntity boilerBogey(ServerSubLevel sub, AnalogControllerBlockEntity controller) {
        // Any transmission takes priority over every boiler bogey.
        if (!SubLevelBlocks.findAll(sub, TransmissionBlockEntity.class).isEmpty()) return null;
        List<BoilerBogeyBlockEntity> bogeys = SubLevelBlocks.findAll(sub, BoilerBogeyBlockEntity.class);
        for (BoilerBogeyBlockEntity bogey : bogeys) if (validate(controller, bogey).ok()) return bogey;
        // A mismatched bogey is still returned, so validation reports a bogey mismatch instead of
        // a missing transmission.
        return bogeys.isEmpty() ? null : bogeys.get(0);
    }

    /**
     * Validates a controller linked to a boiler bogey: both throttle channels and both steer
     * channels must match the bogey's links.
     */
    public static Result validate(AnalogControllerBlockEntity controller, BoilerBogeyBlockEntity bogey) {
        // Throttle links pair with forward and back, and steer links with left and right. The
        // first mismatch ends the check.
        if (!pairMatches(controller.getFrequencyFirst(), controller.getFrequencySecond(),
                        bogey.throttleLinks().getFirstFreqA(), bogey.throttleLinks().getFirstFreqB())
            || !pairMatches(controller.getFrequencyBackFirst(), controller.getFrequencyBackSecond(),
                        bogey.throttleLinks().getSecondFreqA(), bogey.throttleLinks().getSecondFreqB())
            || !pairMatches(controller.getFrequencyLeftFirst(), controller.getFrequencyLeftSecond(),
                        bogey.steerLinks().getFirstFreqA(), bogey.steerLinks().getFirstFreqB())
            || !pairMatches(controller.getFrequencyRightFirst(), controller.getFrequencyRightSecond(),
                        bogey.steerLinks().getSecondFreqA(), bogey.steerLinks().getSecondFreqB()))
            return Result.fail("boiler_bogey_mismatch");
        return Result.pass();
    }

    /**
     * Validates a controller against the hardware on {@code sub}: a boiler bogey if there is one,
     * otherwise the single transmission and its drive axle.
     *
     * @return {@link Result#ok ok}, or a not-ok result naming the first failing requirement
     */
    public static Result validate(ServerSubLevel sub, AnalogControllerBlockEntity controller) {
        BoilerBogeyBlockEntity boilerBogey = boilerBogey(sub, controller);
        // boilerBogey also returns a mismatched bogey, so a sub-level with bogeys and no
        // transmission never reaches the transmission checks.
        if (boilerBogey != null) return validate(controller, boilerBogey);

        List<TransmissionBlockEntity> transmissions = SubLevelBlocks.findAll(sub, TransmissionBlockEntity.class);
        if (transmissions.isEmpty()) return Result.fail("no_transmission");
        if (transmissions.size() > 1) return Result.fail("many_transmissions");

        List<BearingAxleBlockEntity> axles = SubLevelBlocks.findAll(sub, BearingAxleBlockEntity.class);
        if (axles.isEmpty()) return Result.fail("no_bearing_axle");
        // After this point only frequencies are compared. Placement between transmission and axle
        // is judged by link and drivetrain, not here.
        BearingAxleBlockEntity axle = BearingAxleValidity.resolve(sub.getLevel(), axles);
        if (axle == null) return Result.fail("invalid_bearing_axle");

        return validate(controller, transmissions.get(0), axle);
    }

    /**
     * Whether {@code controller}'s two throttle channels match <em>some</em> transmission or
     * boiler bogey on {@code sub}.
     */
    public static boolean hasTransmissionFor(ServerSubLevel sub, AnalogControllerBlockEntity controller) {
        // Only the forward and back channels count here, and steering is ignored. One matching
        // transmission or bogey is enough.
        for (TransmissionBlockEntity t : SubLevelBlocks.findAll(sub, TransmissionBlockEntity.class)) {
            if (pairMatches(controller.getFrequencyFirst(), controller.getFrequencySecond(), t.getSpeedFreqFirst(), t.getSpeedFreqSecond())
                && pairMatches(controller.getFrequencyBackFirst(), controller.getFrequencyBackSecond(), t.getDirFreqFirst(), t.getDirFreqSecond()))
                return true;
        }
        for (BoilerBogeyBlockEntity b : SubLevelBlocks.findAll(sub, BoilerBogeyBlockEntity.class)) {
            if (pairMatches(controller.getFrequencyFirst(), controller.getFrequencySecond(), b.throttleLinks().getFirstFreqA(), b.throttleLinks().getFirstFreqB())
                && pairMatches(controller.getFrequencyBackFirst(), controller.getFrequencyBackSecond(), b.throttleLinks().getSecondFreqA(), b.throttleLinks().getSecondFreqB()))
                return true;
        }
        return false;
    }

    public static Result validate(AnalogControllerBlockEntity controller, TransmissionBlockEntity transmission, BearingAxleBlockEntity axle) {
        // Transmission channels are checked before the axle's, so a controller that is wrong on
        // both reports transmission_mismatch.
        if (!pairMatches(controller.getFrequencyFirst(), controller.getFrequencySecond(), transmission.getSpeedFreqFirst(), transmission.getSpeedFreqSecond())
            || !pairMatches(controller.getFrequencyBackFirst(), controller.getFrequencyBackSecond(), transmission.getDirFreqFirst(), transmission.getDirFreqSecond()))
            return Result.fail("transmission_mismatch");
        if (!pairMatches(controller.getFrequencyLeftFirst(), controller.getFrequencyLeftSecond(), axle.getLeftFreqFirst(), axle.getLeftFreqSecond())
            || !pairMatches(controller.getFrequencyRightFirst(), controller.getFrequencyRightSecond(), axle.getRightFreqFirst(), axle.getRightFreqSecond()))
            return Result.fail("bearing_axle_mismatch");
        return Result.pass();
    }

    /**
     * True when the controller's pair carries exactly the given frequencies. A controller pair
     * whose slots are both empty matches nothing, so an unassigned channel cannot drive.
     */
    private static boolean pairMatches(ItemStack s1, ItemStack s2, ItemStack f1, ItemStack f2) {
        RedstoneLinkNetworkHandler.Frequency c1 = RedstoneLinkNetworkHandler.Frequency.of(s1);
        RedstoneLinkNetworkHandler.Frequency c2 = RedstoneLinkNetworkHandler.Frequency.of(s2);
        // One filled slot is enough. A controller pair of empty plus a frequency matches a target
        // with the same empty slot and that frequency.
        boolean filled = c1 != RedstoneLinkNetworkHandler.Frequency.EMPTY || c2 != RedstoneLinkNetworkHandler.Frequency.EMPTY;
        return filled && c1.equals(RedstoneLinkNetworkHandler.Frequency.of(f1)) && c2.equals(RedstoneLinkNetworkHandler.Frequency.of(f2));
    }
}
