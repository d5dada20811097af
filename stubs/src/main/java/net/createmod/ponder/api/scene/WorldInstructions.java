// Stand-in for Ponder: net.createmod.ponder.api.scene.WorldInstructions, scene steps that change the scene's world.
package net.createmod.ponder.api.scene;

import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public interface WorldInstructions {
    void showSection(Selection selection, Direction fadeInDirection);

    void showSectionAndMerge(Selection selection, Direction fadeInDirection, ElementLink<WorldSectionElement> link);

    ElementLink<WorldSectionElement> showIndependentSection(Selection selection, Direction fadeInDirection);

    ElementLink<WorldSectionElement> showIndependentSectionImmediately(Selection selection);

    void hideSection(Selection selection, Direction fadeOutDirection);

    void hideIndependentSection(ElementLink<WorldSectionElement> link, Direction fadeOutDirection);

    void moveSection(ElementLink<WorldSectionElement> link, Vec3 offset, int duration);

    void rotateSection(ElementLink<WorldSectionElement> link, double xRotation, double yRotation, double zRotation,
                       int duration);

    void configureCenterOfRotation(ElementLink<WorldSectionElement> link, Vec3 anchor);

    void setBlock(BlockPos pos, BlockState state, boolean spawnParticles);

    void destroyBlock(BlockPos pos);

    void modifyBlock(BlockPos pos, UnaryOperator<BlockState> stateFunc, boolean spawnParticles);

    void modifyBlocks(Selection selection, UnaryOperator<BlockState> stateFunc, boolean spawnParticles);

    void cycleBlockProperty(BlockPos pos, Property<?> property);

    void toggleRedstonePower(Selection selection);

    void restoreBlocks(Selection selection);

    <T extends BlockEntity> void modifyBlockEntity(BlockPos pos, Class<T> type, Consumer<T> entityCallBack);

    <T extends BlockEntity> void modifyBlockEntityNBT(Selection selection, Class<T> type, Consumer<CompoundTag> consumer);
}
