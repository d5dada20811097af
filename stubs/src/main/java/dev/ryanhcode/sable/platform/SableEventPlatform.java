// Stand-in for Sable: dev.ryanhcode.sable.platform.SableEventPlatform, listeners for physics ticks and container readiness.
package dev.ryanhcode.sable.platform;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import net.minecraft.world.level.Level;

public class SableEventPlatform {
    public static final SableEventPlatform INSTANCE = new SableEventPlatform();

    private final List<BiConsumer<SubLevelPhysicsSystem, Double>> physicsTick = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<SubLevelPhysicsSystem, Double>> postPhysicsTick = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<Level, SubLevelContainer>> containerReady = new CopyOnWriteArrayList<>();

    /** Called at the start of every physics step with the system and the step length in seconds. */
    public void onPhysicsTick(BiConsumer<SubLevelPhysicsSystem, Double> listener) {
        this.physicsTick.add(listener);
    }

    /** Called at the end of every physics step. */
    public void onPostPhysicsTick(BiConsumer<SubLevelPhysicsSystem, Double> listener) {
        this.postPhysicsTick.add(listener);
    }

    /** Called once for each level's container when it is made. */
    public void onSubLevelContainerReady(BiConsumer<Level, SubLevelContainer> listener) {
        this.containerReady.add(listener);
    }

    public void firePhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        for (BiConsumer<SubLevelPhysicsSystem, Double> listener : this.physicsTick) listener.accept(system, timeStep);
    }

    public void firePostPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        for (BiConsumer<SubLevelPhysicsSystem, Double> listener : this.postPhysicsTick) listener.accept(system, timeStep);
    }

    public void fireSubLevelContainerReady(Level level, SubLevelContainer container) {
        for (BiConsumer<Level, SubLevelContainer> listener : this.containerReady) listener.accept(level, container);
    }
}
