// Stand-in for Create: com.simibubi.create.foundation.ponder.CreateSceneBuilder.
package com.simibubi.create.foundation.ponder;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderSceneBuilder;
import net.minecraft.core.BlockPos;

/** A scene builder with Create's steps: kinetic speeds, bogeys, stations, signals, pipes. */
public class CreateSceneBuilder extends PonderSceneBuilder {
    private final WorldInstructions world = new WorldInstructions();
    private final EffectInstructions effects = new EffectInstructions();

    public CreateSceneBuilder(SceneBuilder baseSceneBuilder) {
        super(baseSceneBuilder.getScene());
    }

    @Override
    public WorldInstructions world() {
        return world;
    }

    @Override
    public EffectInstructions effects() {
        return effects;
    }

    public class WorldInstructions extends PonderWorldInstructions {
        public void setKineticSpeed(Selection selection, float speed) {
            for (BlockPos pos : selection.positions())
                modifyBlockEntity(pos, KineticBlockEntity.class, be -> be.setSpeed(speed));
        }

        /** Turns a bogey's wheels as if it rolled the distance over the given ticks. */
        public void animateBogey(BlockPos pos, float distance, int duration) {
            // This stub ignores the duration and applies the whole distance at once, where Create
            // spreads the turn over those ticks.
            modifyBlockEntity(pos, AbstractBogeyBlockEntity.class, be -> be.animate(distance));
        }

        public void changeSignalState(BlockPos pos, SignalBlockEntity.SignalState state) {
            modifyBlockEntity(pos, SignalBlockEntity.class, be -> be.setState(state));
        }

        /** Fluid flow is not simulated in scenes here; the step is dropped. */
        public void propagatePipeChange(BlockPos pos) {
        }

        /** The station's arriving-train animation is drawn on the client only; the step is dropped. */
        public void animateTrainStation(BlockPos pos, boolean trainPresent) {
        }

        /** The conductor hat is drawn on the client only; the step is dropped. */
        public void conductorBlaze(BlockPos pos, boolean conductor) {
        }
    }

    public class EffectInstructions extends PonderEffectInstructions {
        /** Particles are not drawn here; the step is dropped. */
        public void rotationSpeedIndicator(BlockPos pos) {
        }

        /**
         * This step is also dropped, so no indicator is shown.
         */
        public void rotationDirectionIndicator(BlockPos pos) {
        }
    }
}
