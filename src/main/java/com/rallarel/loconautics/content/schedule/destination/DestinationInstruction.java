/*
 * Schedule step that routes the train to a station whose name matches the label text, read as a
 * glob pattern. start turns the pattern into a regex, asks StationRouting for a plan and maps it
 * to one of four outcomes: no plan and a cooldown, waiting in place for a platform, a no-path
 * report, or the chosen path. Subclasses change the routing only through landsFront.
 */
package com.rallarel.loconautics.content.schedule.destination;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.schedule.RouteDistance;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.Schedule;
import com.rallarel.loconautics.content.schedule.SchedulePath;
import com.rallarel.loconautics.content.schedule.StationRouting;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.simibubi.create.foundation.utility.CreateLang;

import net.createmod.catnip.data.Glob;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

// train drives to a station whose name matches the filter
public class DestinationInstruction extends TextScheduleInstruction {

    @Override
    public boolean supportsConditions() {
        return true;
    }

    @Override
    public ResourceLocation getId() {
        return Schedule.portedId("destination");
    }

    // passed on to station routing; waypoints return false
    public boolean landsFront() {
        return true;
    }

    public String getFilter() {
        return getLabelText();
    }

    public String getFilterForRegex() {
        // The converted pattern is used with String.matches, which needs the whole station name to
        // match, not just part of it.
        return Glob.toRegexPattern(getFilter(), "");
    }

    @Override
    public @Nullable SchedulePath start(SableScheduleRuntime runtime, Level level) {

        String match = getFilterForRegex();
        StationRouting.Plan plan = StationRouting.plan(runtime, s -> s.name.matches(match), true, landsFront());

        if (plan == null) {
            runtime.startCooldown();
            return null;
        }

        // No path was picked, but the plan names a station to wait for. A noRoom message, when
        // present, replaces the waiting-for-platform status, and the train waits here with a
        // cooldown.
        if (plan.best == null && plan.waitFor != null) {
            if (plan.noRoom != null) {
                runtime.status("no_room:" + plan.noRoom, Component.literal(plan.noRoom));
            }
            else runtime.status("waiting_for_platform:" + plan.waitFor.name,
                LoconauticsLang.translate("train.status.waiting_for_platform", plan.waitFor.name).component());

            runtime.waitHere();
            runtime.startCooldown();
            return null;
        }

        // Reached with best and waitFor both null. The rejected reasons are joined for the log and
        // the no-path report, with "no matching station" used when none were collected.
        if (plan.best == null) {
            String reason = plan.rejected.isEmpty() ? "no matching station" : String.join("; ", plan.rejected);
            LoconauticsConstants.LOGGER.info("[schedule] {} no route to \"{}\" from {}, {}",
                CreateLang.translateDirect("train.status.no_path").getString(),
                getFilter(), RouteDistance.describe(plan.nose), reason);

            runtime.noPath(getFilter(), reason, plan.anyMatch);
            runtime.startCooldown();
        } else {
            runtime.clearStatus();
            if (!plan.rejected.isEmpty()) {
                LoconauticsConstants.LOGGER.info("[schedule] \"{}\" picked {}, passed over {}",
                    getFilter(), plan.best.station() == null ? "a turntable" : plan.best.station().name, String.join("; ", plan.rejected));
            }
        }
        // Null after a no-path report; a pick with no station is logged as a turntable.
        return plan.best;
    }
}
