package com.rallarel.loconautics.mixin.client.gui;

import com.rallarel.loconautics.client.gui.SableButtonIcon;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.mixin.client.station.AbstractStationScreenAccessor;
import com.rallarel.loconautics.network.packets.train.AssembleSableTrainPacket;
import com.simibubi.create.content.trains.station.AssemblyScreen;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.station.StationScreen;
import com.simibubi.create.content.trains.station.WideIconButton;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.widget.IconButton;

import java.util.List;

import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Add the "assemble as Sable train" button to Create's station screen (during
 * assembly) and switch back to the station screen once assembly finishes.
 */
@Mixin(value = AssemblyScreen.class, remap = false)
public abstract class AssemblyScreenMixin extends Screen {

    /**
     * Button widths in row order. With two gaps the row is 26 + 3 + 18 + 3 + 26 = 76px wide.
     */
    @Unique private static final int SABLE_W = 26;
    @Unique private static final int QUIT_W = 18;
    @Unique private static final int ASSEMBLE_W = 26;
    @Unique private static final int GAP = 3;

    /** Horizontal shift applied to the centered button row. */
    @Unique private static final int ROW_OFFSET = -8;

    /**
     * Create's own buttons. Only their x position is changed here.
     */
    @Shadow private IconButton quitAssembly;
    @Shadow private IconButton toggleAssemblyButton;

    @Unique private WideIconButton loconautics$sableButton;
    /**
     * Set once the station is seen assembling. The screen therefore switches only after assembly
     * has run and then stopped, not when it was never started.
     */
    @Unique private boolean loconautics$sawAssembling;

    /**
     * Exists only to satisfy Screen's constructor so the class compiles.
     */
    protected AssemblyScreenMixin() {
        super(Component.empty());
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void loconautics$addSableTrainButton(CallbackInfo ci) {
        int bgWidth = AllGuiTextures.STATION_ASSEMBLING.getWidth();
        int bgHeight = AllGuiTextures.STATION_ASSEMBLING.getHeight();
        int x = (width - bgWidth) / 2;
        // Buttons sit 24px above the bottom edge of the centered background.
        int by = (height - bgHeight) / 2 + bgHeight - 24;
        StationBlockEntity be = ((AbstractStationScreenAccessor) this).loconautics$getBlockEntity();

        int rowWidth = SABLE_W + GAP + QUIT_W + GAP + ASSEMBLE_W;
        // Centers the row on the background, then shifts it 8px left. For example, bgWidth 200
        // gives x + (200 - 76) / 2 - 8 = x + 54.
        int rowStart = x + (bgWidth - rowWidth) / 2 + ROW_OFFSET;

        int sableX = rowStart;
        int quitX = sableX + SABLE_W + GAP;
        int assembleX = quitX + QUIT_W + GAP;

        loconautics$sableButton = new WideIconButton(sableX, by, SableButtonIcon.INSTANCE);
        loconautics$sableButton.setToolTip(Component.literal("Assemble as Sable Train"));
        // be is captured by the callback. The packet carries only the station's block position.
        loconautics$sableButton.withCallback(() -> CatnipServices.NETWORK.sendToServer(
                new AssembleSableTrainPacket(be.getBlockPos())));
        addRenderableWidget(loconautics$sableButton);

        // Reposition the vanilla buttons into the three-button row:
        // [sable][quit][assemble] from left to right.
        quitAssembly.setX(quitX);
        toggleAssemblyButton.setX(assembleX);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void loconautics$switchToIdleWhenAssembled(CallbackInfo ci) {
        // Skips ticks before the screen has a minecraft instance.
        if (minecraft == null) return;
        StationBlockEntity be = ((AbstractStationScreenAccessor) this).loconautics$getBlockEntity();
        GlobalStation station = ((AbstractStationScreenAccessor) this).loconautics$getStation();
        // Without a station, neither the screen switch nor the gating below runs.
        if (station == null) return;
        if (be.isAssembling()) {
            loconautics$sawAssembling = true;
        } else if (loconautics$sawAssembling) {
            // Assembly went from running to finished, so this screen is replaced by the station
            // screen.
            minecraft.setScreen(new StationScreen(be, station));
        }
        // Layer the config gates onto Create's own `active` (whether this contraption can
        // assemble at all): a button is only enabled when Create allows it and the config
        // for its train type is on. Applied again each tick.
        boolean canAssemble = toggleAssemblyButton.active;
        loconautics$gate(loconautics$sableButton, canAssemble, LoconauticsConfig.ENABLE_SABLE_TRAINS.get());
        // Must run after canAssemble is read, since it overwrites the same active flag that
        // canAssemble was taken from.
        loconautics$gate(toggleAssemblyButton, canAssemble, LoconauticsConfig.ENABLE_CREATE_TRAINS.get());
    }

    /**
     * Apply a config gate to an icon button: enable it only when both the contraption can
     * assemble and the config allows it. When config-disabled, append a red explanation to
     * its tooltip, guarded so the list isn't grown every tick.
     */
    @Unique
    private static void loconautics$gate(IconButton button, boolean canAssemble, boolean enabled) {
        // Overwrites active every tick. A disabled config turns the button off even when assembly
        // is possible.
        button.active = canAssemble && enabled;
        if (enabled) return;
        List<Component> tooltip = button.getToolTip();
        // More than one line is taken to mean the red note was already added. This relies on the
        // tooltip starting with a single line.
        if (tooltip.size() > 1) return;
        tooltip.add(Component.translatable("loconautics.station.disabled_by_config")
                .withStyle(ChatFormatting.RED));
    }
}
