// Stand-in for Ponder: net.createmod.ponder.api.element.WorldSectionElement, a part of the scene's world shown
// as one piece; it keeps its blocks, offset, rotation and centre of rotation.
package net.createmod.ponder.api.element;

import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.world.phys.Vec3;

public class WorldSectionElement implements PonderElement {
    private Selection section;
    private boolean visible = true;
    private Vec3 offset = Vec3.ZERO;
    private Vec3 rotation = Vec3.ZERO;
    private Vec3 centerOfRotation;

    public WorldSectionElement(Selection section) {
        this.section = section;
    }

    public void merge(Selection other) {
        section = section.add(other);
    }

    public Selection getSection() {
        return section;
    }

    public void setAnimatedOffset(Vec3 offset) {
        this.offset = offset;
    }

    public Vec3 getAnimatedOffset() {
        return offset;
    }

    public void setAnimatedRotation(Vec3 rotation) {
        this.rotation = rotation;
    }

    public Vec3 getAnimatedRotation() {
        return rotation;
    }

    public void setCenterOfRotation(Vec3 center) {
        this.centerOfRotation = center;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void tick(PonderScene scene) {
    }

    /**
     * Empty here, so offset and rotation stay as set; Ponder's own section resets its animated
     * transform when the scene resets.
     */
    @Override
    public void reset(PonderScene scene) {
    }
}
