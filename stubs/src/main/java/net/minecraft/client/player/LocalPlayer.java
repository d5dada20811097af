// Stand-in for Minecraft client: net.minecraft.client.player.LocalPlayer.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The player this client controls, with the movement keys it holds. */
public class LocalPlayer extends Player {
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    /** The movement keys are read, listeners may change them, then they set whether the player crouches. */
    @Override
    public void tick() {
        super.tick();
        input.shiftKeyDown = Minecraft.getInstance().options.keyShift.isDown();
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        setShiftKeyDown(input.shiftKeyDown);
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    /** Creative players build instantly; that ability is what the server sends for the mode. */
    @Override
    public boolean isCreative() {
        return getAbilities().instabuild;
    }

    /** No spectator mode is kept here, as on the server side. */
    @Override
    public boolean isSpectator() {
        return false;
    }
}
