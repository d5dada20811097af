// Stand-in for Minecraft: net.minecraft.commands.arguments.coordinates.WorldCoordinates, three world coordinates.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) implements Coordinates {
    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return new Vec3(x.get(at.x), y.get(at.y), z.get(at.z));
    }

    @Override
    public Vec2 getRotation(CommandSourceStack source) {
        Vec2 rot = source.getRotation();
        return new Vec2((float) x.get(rot.x), (float) y.get(rot.y));
    }
}
