package com.rallarel.loconautics.compat.computercraft;

import com.rallarel.loconautics.content.schedule.LocomotiveHardware;

import dan200.computercraft.api.lua.LuaException;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Drivetrain checks for ComputerCraft calls, with a player-facing description of each problem.
 */
final class CcDrivetrain {
    private CcDrivetrain() {}

    /** Turns a drivetrain problem id into a sentence telling the player how to fix it; unknown ids
     *  are returned as they are. */
    static String describe(String problem) {
        // Maps the problem ids reported by LocomotiveHardware to the messages players see in
        // reports and errors.
        return switch (problem) {
            case "no_transmission" -> "this carriage has no transmission, place one on the shaft end of the bearing axle";
            case "many_transmissions" -> "this carriage has more than one transmission, keep only one";
            case "no_bearing_axle" -> "this carriage has no bearing axle";
            case "bearing_axle_no_bogey" -> "the bearing axle is not touching a bogey, place it right next to the bogey it drives";
            case "bearing_axle_wrong_axis" -> "the bearing axle does not line up with its bogey, turn it so it faces along the bogey's rails";
            case "transmission_not_touching" -> "the transmission is not touching the bearing axle, place it on the shaft end of the axle";
            case "transmission_wrong_side" -> "the transmission is on the wrong side of the bearing axle, move it to the shaft end, the side opposite the front";
            case "transmission_wrong_axis" -> "the transmission shaft does not line up with the bearing axle, rotate it with a wrench so both shafts run along one line";
            // An unknown id is passed through, so a new problem still shows in some form.
            default -> problem;
        };
    }

    /** The drivetrain check as a Lua table: {@code ok}, plus {@code problem} and {@code message}
     *  when it is not ok. */
    static Map<String, Object> report(LocomotiveHardware.Drivetrain drivetrain) {
        // LinkedHashMap keeps the keys in the order ok, problem, message.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", drivetrain.ok());
        if (!drivetrain.ok()) {
            out.put("problem", drivetrain.problem());
            out.put("message", describe(drivetrain.problem()));
        }
        return out;
    }

    static ServerSubLevel subLevelAt(Level level, BlockPos pos) throws LuaException {
        // A removed sub level counts as none.
        if (Sable.HELPER.getContaining(level, pos) instanceof ServerSubLevel sub && !sub.isRemoved()) {
            return sub;
        }
        throw new LuaException("this block is not in a sub level, the carriage has to be assembled");
    }

    /** The drivetrain of the carriage holding {@code pos}. Throws only when {@code pos} is not in a
     *  live sub level. */
    static LocomotiveHardware.Drivetrain check(Level level, BlockPos pos) throws LuaException {
        // Does not require the drivetrain to be ok; use require for that.
        return LocomotiveHardware.drivetrain(subLevelAt(level, pos));
    }

    /** Throws unless the carriage holding {@code pos} has a working drivetrain. */
    static void require(Level level, BlockPos pos) throws LuaException {
        LocomotiveHardware.Drivetrain drivetrain = check(level, pos);
        if (!drivetrain.ok()) {
            // The described problem is appended to a fixed prefix, so the player sees the fix in
            // the error.
            throw new LuaException("the train cannot be driven, " + describe(drivetrain.problem()));
        }
    }
}
