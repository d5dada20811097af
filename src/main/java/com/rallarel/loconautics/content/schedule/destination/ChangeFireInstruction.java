/*
 * Schedule step that sets the schedule signal on each firebox block entity found on the train's
 * sub-level, then finishes at once without waiting on conditions. The signal comes from the stored
 * Value and is clamped by signal(). It is pushed only on the server, when the train exists and its
 * id resolves to a server sub-level; otherwise nothing changes and the step still completes.
 */
package com.rallarel.loconautics.content.schedule.destination;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.SchedulePath;
import com.rallarel.loconautics.trainphysics.SableTrain;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ChangeFireInstruction extends ScheduleInstruction {

    public ChangeFireInstruction() {
        // Default signal is 0; stored values outside 0..15 are clamped when read, e.g. 20 becomes
        // 15 and -3 becomes 0.
        data.putInt("Value", 0);
    }

    @Override
    public ResourceLocation getId() {
        return LoconauticsConstants.id("fire");
    }

    @Override
    public boolean supportsConditions() {
        return false;
    }

    /** Firebox signal, clamped to 0..15 */
    public int signal() {
        return Math.max(0, Math.min(15, intData("Value")));
    }

    /** Applies the signal to every firebox on the train's sub-level. */
    @Override
    public @Nullable SchedulePath start(SableScheduleRuntime runtime, Level level) {

        SableTrain train = runtime.train();

        if (level instanceof ServerLevel server && train != null
            && SubLevelData.resolve(server, train.id()) instanceof ServerSubLevel sub) {

                for (FireboxBlockEntity firebox : SubLevelBlocks.findAll(sub, FireboxBlockEntity.class)) {
                    firebox.setScheduleSignal(signal());
                }
        }
        // Reached on every branch, so a missing train or the client side does not hold up the
        // schedule.
        return finishInstant(runtime);
    }
}
