/*
 * Base for postal schedule steps: each subclass supplies a PostalPlan step, and start maps its
 * kind onto the runtime. SKIP clears the tripped and deposit flags and skips the step. WAIT runs a
 * mail transfer at the current post and holds the train, and FAILED reports a navigation failure
 * and cools down. Any other kind copies the plan's tripped, repeat and deposit flags and returns
 * its path. The address and post station come from the Text and PostStation entries.
 */
package com.rallarel.loconautics.content.schedule.destination;

import com.rallarel.loconautics.common.train.TrainStatusChat;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.SchedulePath;
import com.rallarel.loconautics.content.trainmail.PostalEntry;
import com.rallarel.loconautics.content.trainmail.PostalPlan;
import com.rallarel.loconautics.content.trainmail.SablePostalWorld;
import com.rallarel.loconautics.content.trainmail.TrainMailTransfer;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class PostalInstruction extends TextScheduleInstruction implements PostalEntry {

    protected abstract PostalPlan.Step<SchedulePath> plan(SablePostalWorld world);

    @Override
    public boolean supportsConditions() {
        return true;
    }

    @Override
    public String loconautics$address() {
        return getLabelText();
    }

    @Override
    public String loconautics$post() {
        return textData("PostStation");
    }

    @Override
    public @Nullable SchedulePath start(SableScheduleRuntime runtime, Level level) {
        // ghost trains don't run postal stops
        if (runtime.train().isGhost()) {
            runtime.startCooldown();
            return null;
        }

        SablePostalWorld world = new SablePostalWorld(runtime);
        PostalPlan.Step<SchedulePath> plan = plan(world);

        return switch (plan.kind()) {
            case SKIP -> {
                runtime.loconautics$setTripped(false);
                runtime.loconautics$setDeposit(false);
                yield skip(runtime);
            }
            case WAIT -> {
                TrainMailTransfer.run(runtime.train(), world.here());
                runtime.waitHere();
                yield null;
            }
            case FAILED -> {
                TrainStatusChat.failedNavigation(runtime.train());
                runtime.startCooldown();
                yield null;
            }
            default -> {
                runtime.loconautics$setTripped(plan.tripped());
                runtime.loconautics$setRepeat(plan.repeat());
                runtime.loconautics$setDeposit(plan.deposit());

                runtime.clearStatus();
                yield plan.path();
            }
        };
    }
}
