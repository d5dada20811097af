// Stand-in for Minecraft: net.minecraft.commands.arguments.coordinates.Coordinates, a typed position or rotation, possibly relative to the source.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public interface Coordinates {
    Vec3 getPosition(CommandSourceStack source);

    /** x is the pitch, y the yaw. */
    Vec2 getRotation(CommandSourceStack source);
}
