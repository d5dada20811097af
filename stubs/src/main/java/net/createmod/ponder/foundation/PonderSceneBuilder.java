// Stand-in for Ponder: net.createmod.ponder.foundation.PonderSceneBuilder, adds the steps a story board asks for to
// its scene. World steps change the scene's world when they run; overlay steps add kept elements; particles and
// indicators are dropped.
package net.createmod.ponder.foundation;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.createmod.ponder.api.element.PonderElement;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.api.scene.EffectInstructions;
import net.createmod.ponder.api.scene.OverlayInstructions;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.api.scene.WorldInstructions;
import net.createmod.ponder.foundation.element.InputWindowElement;
import net.createmod.ponder.foundation.element.OutlineElement;
import net.createmod.ponder.foundation.element.TextWindowElement;
import net.createmod.ponder.foundation.instruction.PonderInstruction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class PonderSceneBuilder implements SceneBuilder {
    protected final PonderScene scene;
    private final PonderWorldInstructions world;
    private final PonderOverlayInstructions overlay;
    private final PonderEffectInstructions effects;

    public PonderSceneBuilder(PonderScene scene) {
        this.scene = scene;
        this.world = new PonderWorldInstructions();
        this.overlay = new PonderOverlayInstructions();
        this.effects = new PonderEffectInstructions();
    }

    @Override
    public PonderScene getScene() {
        return scene;
    }

    @Override
    public WorldInstructions world() {
        return world;
    }

    @Override
    public OverlayInstructions overlay() {
        return overlay;
    }

    @Override
    public EffectInstructions effects() {
        return effects;
    }

    @Override
    public void title(String sceneId, String title) {
        scene.sceneId = sceneId;
        scene.title = title;
    }

    @Override
    public void configureBasePlate(int xOffset, int zOffset, int basePlateSize) {
        scene.basePlateOffsetX = xOffset;
        scene.basePlateOffsetZ = zOffset;
        scene.basePlateSize = basePlateSize;
    }

    @Override
    public void scaleSceneView(float factor) {
        scene.scaleFactor = factor;
    }

    @Override
    public void setSceneOffsetY(float yOffset) {
        scene.yOffset = yOffset;
    }

    @Override
    public void showBasePlate() {
        scene.showBasePlate = true;
    }

    @Override
    public void idle(int ticks) {
        addInstruction(new PonderInstruction() {
            private int remaining = ticks;

            @Override
            public boolean isComplete() {
                return remaining <= 0;
            }

            @Override
            public void tick(PonderScene s) {
                remaining--;
            }

            @Override
            public void reset(PonderScene s) {
                remaining = ticks;
            }
        });
    }

    @Override
    public void rotateCameraY(float degrees) {
        // The camera turns all at once when the step runs, while Ponder animates the turn over
        // several ticks.
        addInstruction(s -> s.cameraRotationY += degrees);
    }

    @Override
    public void addInstruction(PonderInstruction instruction) {
        scene.instructions.add(instruction);
    }

    @Override
    public void addInstruction(Consumer<PonderScene> callback) {
        addInstruction(new PonderInstruction() {
            @Override
            public boolean isComplete() {
                return true;
            }

            @Override
            public void tick(PonderScene s) {
                callback.accept(s);
            }
        });
    }

    private <E extends PonderElement> ElementLink<E> show(E element, Class<E> type) {
        ElementLink<E> link = new ElementLink<>(type);
        addInstruction(s -> {
            s.addElement(element);
            s.linkElement(element, link);
            element.setVisible(true);
        });
        return link;
    }

    private void showOverlay(PonderElement element) {
        addInstruction(s -> {
            s.addElement(element);
            element.setVisible(true);
        });
    }

    public class PonderWorldInstructions implements WorldInstructions {
        protected PonderLevel level() {
            return scene.getWorld();
        }

        @Override
        public void showSection(Selection selection, Direction fadeInDirection) {
            // The section is shown at once and the fade-in direction is ignored, while Ponder
            // fades the section in from that side over a few ticks.
            show(new WorldSectionElement(selection), WorldSectionElement.class);
        }

        @Override
        public void showSectionAndMerge(Selection selection, Direction fadeInDirection,
                                        ElementLink<WorldSectionElement> link) {
            addInstruction(s -> s.resolve(link).merge(selection));
        }

        @Override
        public ElementLink<WorldSectionElement> showIndependentSection(Selection selection, Direction fadeInDirection) {
            return show(new WorldSectionElement(selection), WorldSectionElement.class);
        }

        @Override
        public ElementLink<WorldSectionElement> showIndependentSectionImmediately(Selection selection) {
            return show(new WorldSectionElement(selection), WorldSectionElement.class);
        }

        @Override
        public void hideSection(Selection selection, Direction fadeOutDirection) {
            // This hides only whole visible sections whose positions all lie in the selection, so
            // an everywhere selection, which lists no positions, hides nothing. Ponder instead
            // cuts the selected blocks out of the shown world and fades them out.
            addInstruction(s -> s.forEachVisible(WorldSectionElement.class, section -> {
                if (selection.positions().containsAll(section.getSection().positions()))
                    section.setVisible(false);
            }));
        }

        @Override
        public void hideIndependentSection(ElementLink<WorldSectionElement> link, Direction fadeOutDirection) {
            addInstruction(s -> s.resolve(link).setVisible(false));
        }

        @Override
        public void moveSection(ElementLink<WorldSectionElement> link, Vec3 offset, int duration) {
            addInstruction(s -> {
                WorldSectionElement section = s.resolve(link);
                // The offset is added at once and duration is ignored, while Ponder moves the
                // section over that many ticks.
                section.setAnimatedOffset(section.getAnimatedOffset().add(offset));
            });
        }

        @Override
        public void rotateSection(ElementLink<WorldSectionElement> link, double xRotation, double yRotation,
                                  double zRotation, int duration) {
            addInstruction(s -> {
                WorldSectionElement section = s.resolve(link);
                // The rotation is likewise added at once, while Ponder turns the section over
                // duration ticks.
                section.setAnimatedRotation(section.getAnimatedRotation().add(xRotation, yRotation, zRotation));
            });
        }

        @Override
        public void configureCenterOfRotation(ElementLink<WorldSectionElement> link, Vec3 anchor) {
            addInstruction(s -> s.resolve(link).setCenterOfRotation(anchor));
        }

        @Override
        public void setBlock(BlockPos pos, BlockState state, boolean spawnParticles) {
            addInstruction(s -> {
                // spawnParticles is ignored here, while Ponder shows block-break particles when it
                // is true.
                level().remember(pos);
                level().setBlock(pos, state, 3);
            });
        }

        @Override
        public void destroyBlock(BlockPos pos) {
            setBlock(pos, Blocks.AIR.defaultBlockState(), true);
        }

        @Override
        public void modifyBlock(BlockPos pos, UnaryOperator<BlockState> stateFunc, boolean spawnParticles) {
            modifyBlocks(new Selection(Set.of(pos), false), stateFunc, spawnParticles);
        }

        @Override
        public void modifyBlocks(Selection selection, UnaryOperator<BlockState> stateFunc, boolean spawnParticles) {
            addInstruction(s -> {
                for (BlockPos pos : selection.positions()) {
                    level().remember(pos);
                    level().setBlock(pos, stateFunc.apply(level().getBlockState(pos)), 3);
                }
            });
        }

        @Override
        public void cycleBlockProperty(BlockPos pos, Property<?> property) {
            modifyBlock(pos, state -> state.hasProperty(property) ? state.cycle(property) : state, false);
        }

        @Override
        public void toggleRedstonePower(Selection selection) {
            // Only the powered property is cycled. Ponder's toggle also switches redstone power
            // between 0 and 15 and cycles a redstone torch's lit state.
            modifyBlocks(selection, state -> state.hasProperty(BlockStateProperties.POWERED)
                ? state.cycle(BlockStateProperties.POWERED) : state, false);
        }

        @Override
        public void restoreBlocks(Selection selection) {
            addInstruction(s -> selection.positions().forEach(level()::restore));
        }

        @Override
        public <T extends BlockEntity> void modifyBlockEntity(BlockPos pos, Class<T> type, Consumer<T> entityCallBack) {
            addInstruction(s -> {
                BlockEntity blockEntity = level().getBlockEntity(pos);
                if (type.isInstance(blockEntity))
                    entityCallBack.accept(type.cast(blockEntity));
            });
        }

        @Override
        public <T extends BlockEntity> void modifyBlockEntityNBT(Selection selection, Class<T> type,
                                                                 Consumer<CompoundTag> consumer) {
            addInstruction(s -> {
                for (BlockPos pos : selection.positions()) {
                    BlockEntity blockEntity = level().getBlockEntity(pos);
                    if (!type.isInstance(blockEntity))
                        continue;
                    CompoundTag tag = blockEntity.saveWithoutMetadata(level().registryAccess());
                    consumer.accept(tag);
                    blockEntity.loadWithComponents(tag, level().registryAccess());
                }
            });
        }
    }

    public class PonderOverlayInstructions implements OverlayInstructions {
        @Override
        public TextElementBuilder showText(int duration) {
            TextWindowElement text = new TextWindowElement(duration);
            showOverlay(text);
            return text;
        }

        @Override
        public InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration) {
            InputWindowElement input = new InputWindowElement(sceneSpace, direction, duration);
            showOverlay(input);
            return input;
        }

        @Override
        public void showOutline(PonderPalette color, Object slot, Selection selection, int duration) {
            showOverlay(new OutlineElement(color, slot, selection, duration));
        }

        @Override
        public void chaseBoundingBoxOutline(PonderPalette color, Object slot, AABB boundingBox, int duration) {
            showOverlay(new OutlineElement(color, slot, boundingBox, duration));
        }

        @Override
        public void showLine(PonderPalette color, Vec3 start, Vec3 end, int duration) {
            // The line is kept as a box outline spanning start to end and keyed by start, while
            // Ponder draws a straight line.
            showOverlay(new OutlineElement(color, start, new AABB(start, end), duration));
        }

        @Override
        public void showFilterSlotInput(Vec3 location, Direction side, int duration) {
            showOverlay(new OutlineElement(PonderPalette.INPUT, location, new AABB(location, location), duration));
        }
    }

    public class PonderEffectInstructions implements EffectInstructions {
        @Override
        public void indicateRedstone(BlockPos pos) {
            // An indicator is recorded instead of the redstone particles that Ponder shows at the
            // block.
            addInstruction(s -> s.indicate("redstone", pos));
        }

        @Override
        public void indicateSuccess(BlockPos pos) {
            addInstruction(s -> s.indicate("success", pos));
        }

        /**
         * This does nothing, while Ponder spawns the emitter's particles at the location for the
         * given number of cycles.
         */
        @Override
        public void emitParticles(Vec3 location, Emitter emitter, float amountPerCycle, int cycles) {
        }

        @Override
        public <T extends ParticleOptions> Emitter simpleParticleEmitter(T data, Vec3 motion) {
            return new Emitter(data, motion);
        }
    }
}
