// Stand-in for Simulated: dev.simulated_team.simulated.ponder.instructions.CustomAnimateWorldSectionInstruction, moves a section along an easing curve.
package dev.simulated_team.simulated.ponder.instructions;

import java.util.function.DoubleUnaryOperator;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.instruction.PonderInstruction;
import net.minecraft.world.phys.Vec3;

public class CustomAnimateWorldSectionInstruction extends PonderInstruction {
    private final ElementLink<WorldSectionElement> link;
    private final Vec3 offset;
    private final int duration;
    private final DoubleUnaryOperator curve;
    private int ticks;
    private Vec3 start;

    private CustomAnimateWorldSectionInstruction(ElementLink<WorldSectionElement> link, Vec3 offset, int duration, DoubleUnaryOperator curve) {
        this.link = link;
        this.offset = offset;
        this.duration = Math.max(1, duration);
        this.curve = curve;
    }

    /** Offsets the section by curve(t) times the offset, t running from 0 to 1 over the duration in ticks. */
    public static CustomAnimateWorldSectionInstruction move(ElementLink<WorldSectionElement> link, Vec3 offset, int duration, DoubleUnaryOperator curve) {
        return new CustomAnimateWorldSectionInstruction(link, offset, duration, curve);
    }

    @Override
    public boolean isComplete() {
        return this.ticks >= this.duration;
    }

    @Override
    public void tick(PonderScene scene) {
        WorldSectionElement element = scene.resolve(this.link);
        if (element == null) {
            this.ticks = this.duration;
            return;
        }
        if (this.start == null) this.start = element.getAnimatedOffset();
        this.ticks++;
        element.setAnimatedOffset(this.start.add(this.offset.scale(this.curve.applyAsDouble(this.ticks / (double) this.duration))));
    }

    @Override
    public void reset(PonderScene scene) {
        this.ticks = 0;
        this.start = null;
    }
}
