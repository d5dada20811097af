/*
 * Extends Create's station screen so that, while the client registry reports a sable train at this
 * station, the train controls are force-shown and their edits are sent to the server as packets.
 * The init injection builds the icon scroller, rewires the colour scroller and resets the
 * animation state, so it must run before tick and render read those fields. Each tick queries the
 * registry by the station's position, advances the arrival and departure animation, then toggles
 * widgets. The renderWindow injection draws the carriage strip, name box and colour preview from
 * the state that tick left behind. Name edits are committed on focus loss, Enter or close, and
 * only when the station reports the train as parked.
 */
package com.rallarel.loconautics.mixin.client.station;

import com.rallarel.loconautics.network.packets.train.DisassembleSableTrainPacket;
import com.rallarel.loconautics.network.packets.train.StationSetTrainColorPacket;
import com.rallarel.loconautics.network.packets.train.StationSetTrainNamePacket;
import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TrainIconType;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.station.StationScreen;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.gui.widget.ScrollInput;
import com.simibubi.create.foundation.utility.CreateLang;

import java.util.List;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.gui.UIRenderHelper;
import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * With remap = false, the target and member names are used exactly as written, with no mapping.
 */
@Mixin(value = StationScreen.class, remap = false)
public abstract class StationScreenMixin extends Screen {

    @Shadow
    private IconButton disassembleTrainButton;
    @Shadow
    private IconButton newTrainButton;
    @Shadow
    private IconButton dropScheduleButton;
    @Shadow
    private EditBox trainNameBox;
    @Shadow
    private ScrollInput colorTypeScroll;
    /**
     * Set to 10 when the colour scroller changes a displayed Create train rather than a sable one.
     */
    @Shadow
    private int messedWithColors;

    // set while the train controls are force-shown for a sable train
    @Unique
    private boolean loconautics$forced;
    /**
     * Created in init and kept hidden and inactive until tick sees a sable train; its state is an
     * index into loconautics$iconTypes.
     */
    @Unique
    private ScrollInput loconautics$iconScroll;
    /**
     * The registry keys captured at init; scroller states and sent icon ids convert through this
     * list, so its order must stay fixed while the screen is open.
     */
    @Unique
    private List<ResourceLocation> loconautics$iconTypes;
    /**
     * Horizontal pixel offset of the strip from the background's left edge; render reads it with
     * partialTicks.
     */
    @Unique
    private LerpedFloat loconautics$trainPosition;
    /**
     * Departure countdown from 80 to 0; while it is positive the strip stays drawn after the train
     * has gone.
     */
    @Unique
    private int loconautics$leaving;
    /**
     * Stays true through up to LOST_GRACE - 1 consecutive ticks without a train, so a flicker does
     * not end the display.
     */
    @Unique
    private boolean loconautics$hadTrain;
    /**
     * Whether trainPosition has a start value for the current presence; cleared once nothing is
     * shown.
     */
    @Unique
    private boolean loconautics$seeded;
    /**
     * Set once the screen has shown an empty station, so a later arrival starts fully off the left
     * edge instead of mid-slide.
     */
    @Unique
    private boolean loconautics$sawEmpty;
    @Unique
    private int loconautics$absent;
    /**
     * Smallest approach distance seen for the current train; a value of 0 or less when the train
     * is lost lets the departure animation play.
     */
    @Unique
    private float loconautics$lastApproach = Float.MAX_VALUE;
    /**
     * Ticks left after a disassemble click; while positive, a lost train gets no departure
     * animation.
     */
    @Unique
    private int loconautics$disassembling;
    /**
     * Focus state of the name box on the previous tick, compared with the current one to detect
     * focus loss.
     */
    @Unique
    private boolean loconautics$nameFocused;
    /**
     * With 5, the fifth consecutive absent tick is the one that ends the train.
     */
    @Unique
    private static final int loconautics$LOST_GRACE = 5;
    /**
     * At this distance or more the strip sits fully left of the background; at 0 it reaches the
     * target.
     */
    @Unique
    private static final float loconautics$APPROACH_RANGE = 30.0f;
    /**
     * Carriage entries from the registry; both loops stop at index 1, so entry 0 is never drawn as
     * a carriage.
     */
    @Unique
    private int[] loconautics$spans = new int[0];

    /**
     * Mixin classes are never instantiated; the constructor exists only so the class compiles as a
     * Screen subclass.
     */
    private StationScreenMixin() {
        super(Component.empty());
    }

    @Unique
    private StationBlockEntity loconautics$be() {
        // The cast relies on the accessor interface being mixed into the same screen object.
        return ((AbstractStationScreenAccessor) this).loconautics$getBlockEntity();
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void loconautics$routeColorScroll(CallbackInfo ci) {
        // Same centring as render and nameBoxX, so the scroller lines up with the strip.
        int bgWidth = AllGuiTextures.STATION.getWidth();
        int x = (width - bgWidth) / 2;
        int y = (height - AllGuiTextures.STATION.getHeight()) / 2;
        // Reset on every init, including re-inits of an open screen, so the strip is reseeded from
        // scratch.
        loconautics$trainPosition = LerpedFloat.linear().startWithValue(0);
        loconautics$leaving = 0;
        loconautics$seeded = false;
        loconautics$sawEmpty = false;
        loconautics$absent = 0;
        loconautics$lastApproach = Float.MAX_VALUE;
        // icon picker, hidden until a sable train is shown
        loconautics$iconTypes = TrainIconType.REGISTRY.keySet().stream()
                .toList();
        loconautics$iconScroll = new ScrollInput(x + 4, y + 17, 162, 14)
                .titled(CreateLang.translateDirect("station.icon_type"));
        loconautics$iconScroll.withRange(0, loconautics$iconTypes.size());
        // scroll direction inverted
        loconautics$iconScroll.withStepFunction(ctx -> -loconautics$iconScroll.standardStep().apply(ctx));
        // Every icon change sends the current colour together with the icon.
        loconautics$iconScroll.calling(index -> loconautics$sendStyle());
        loconautics$iconScroll.active = false;
        loconautics$iconScroll.visible = false;
        addRenderableWidget(loconautics$iconScroll);
        // on a parked sable train the colour is sent to the server; otherwise it is applied to
        // the displayed train
        colorTypeScroll.calling(index -> {
            StationBlockEntity be = loconautics$be();
            if (SableTrainClientRegistry.isStationParked(be.getBlockPos())) {
                loconautics$sendStyle();
                return;
            }
            // May be null when Create shows no train; then the colour change has nowhere to go and
            // is dropped.
            Train train = ((AbstractStationScreenAccessor) this).loconautics$getDisplayedTrain().get();
            if (train != null) {
                train.mapColorIndex = index;
                messedWithColors = 10;
            }
        });
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void loconautics$showSableDisassemble(CallbackInfo ci) {
        StationBlockEntity be = loconautics$be();
        BlockPos pos = be.getBlockPos();
        boolean hasTrain = SableTrainClientRegistry.stationHasTrain(pos);
        // Counts down every tick, present train or not, so the 60-tick window is wall-clock.
        if (loconautics$disassembling > 0) {
            loconautics$disassembling--;
        }
        // Runs before widget toggling so loconautics$showingTrain reflects this tick's state.
        loconautics$driveArrival(pos, hasTrain);
        if (!hasTrain) {
            // A name typed for a train that has left is not sent to the next one.
            loconautics$nameFocused = false;
            // During the grace ticks and departure the strip is still drawn, so Create's new-train
            // button is kept hidden; the controls are hidden only once departure has started.
            if (loconautics$showingTrain()) {
                newTrainButton.visible = false;
                newTrainButton.active = false;
                if (loconautics$leaving > 0) {
                    loconautics$hideTrainControls();
                }
            } else if (loconautics$forced) {
                loconautics$hideTrainControls();
                loconautics$forced = false;
            }
            return;
        }
        // a sable train is at the station: force-show its controls
        loconautics$forced = true;
        newTrainButton.visible = false;
        newTrainButton.active = false;
        disassembleTrainButton.visible = true;
        // The button is shown whenever a train is present but only clickable while it is parked.
        disassembleTrainButton.active = SableTrainClientRegistry.isStationParked(be.getBlockPos());
        // disassembling suppresses the departure animation
        disassembleTrainButton.withCallback(() -> {
            // If the train vanishes within these 60 ticks, driveArrival sets leaving to 0 and the
            // strip disappears without the breakaway.
            loconautics$disassembling = 60;
            CatnipServices.NETWORK.sendToServer(new DisassembleSableTrainPacket(be.getBlockPos()));
        });
        dropScheduleButton.visible = true;
        dropScheduleButton.active = false;
        colorTypeScroll.visible = true;
        colorTypeScroll.active = true;
        loconautics$iconScroll.visible = true;
        loconautics$iconScroll.active = true;
        // A hovered scroller is not overwritten, so the registry value does not undo a scroll
        // still being made.
        if (!colorTypeScroll.isHovered()) {
            colorTypeScroll.setState(SableTrainClientRegistry.stationMapColorIndex(be.getBlockPos()));
        }
        if (!loconautics$iconScroll.isHovered()) {
            // If the saved icon id is not in the list, indexOf gives -1 and
            // loconautics$scrolledIcon falls back to the saved icon.
            loconautics$iconScroll.setState(loconautics$iconTypes.indexOf(loconautics$currentIcon().getId()));
        }
        // Active is used as the marker that the box has already been added, so it is added only
        // while inactive.
        if (!trainNameBox.active) {
            // register the name box once
            trainNameBox.active = true;
            addRenderableWidget(trainNameBox);
        }
        // The box is refreshed from the registry only when unfocused, so typing is never
        // overwritten mid-edit.
        if (!trainNameBox.isFocused()) {
            // A name typed before the box lost focus is committed before being refreshed.
            if (loconautics$nameFocused && SableTrainClientRegistry.isStationParked(be.getBlockPos()))
                loconautics$sendName(be);
            trainNameBox.setValue(SableTrainClientRegistry.stationTrainName(be.getBlockPos()));
        }
        loconautics$nameFocused = trainNameBox.isFocused();
    }

    /** Hides the icon/colour/schedule/disassemble controls we force-show over a sable train. */
    @Unique
    private void loconautics$hideTrainControls() {
        disassembleTrainButton.visible = false;
        disassembleTrainButton.active = false;
        dropScheduleButton.visible = false;
        dropScheduleButton.active = false;
        colorTypeScroll.visible = false;
        colorTypeScroll.active = false;
        loconautics$iconScroll.visible = false;
        loconautics$iconScroll.active = false;
    }

    /** Animates the arrival/departure strip. */
    @Unique
    private void loconautics$driveArrival(BlockPos pos, boolean hasTrain) {
        // A fresh arrival forgets the previous train's closest approach.
        if (hasTrain) {
            if (!loconautics$hadTrain) {
                loconautics$lastApproach = Float.MAX_VALUE;
            }
            loconautics$spans = SableTrainClientRegistry.stationCarriages(pos);
            loconautics$leaving = 0;
            loconautics$absent = 0;
            loconautics$hadTrain = true;
        } else if (loconautics$hadTrain) {
            // a brief absence doesn't end the train
            if (++loconautics$absent < loconautics$LOST_GRACE)
                return;
            loconautics$hadTrain = false;
            // The breakaway plays only if the train had reached the station (approach 0 or less)
            // and no disassembly is pending.
            loconautics$leaving = loconautics$lastApproach <= 0 && loconautics$disassembling <= 0 ? 80 : 0;
        } else if (loconautics$leaving > 0) {
            loconautics$leaving--;
        }
        // Nothing left to draw: reset so the next arrival is seeded again from off-screen.
        if (!hasTrain && loconautics$leaving <= 0) {
            loconautics$seeded = false;
            loconautics$sawEmpty = true;
            loconautics$lastApproach = Float.MAX_VALUE;
            return;
        }
        int bgWidth = AllGuiTextures.STATION.getWidth();
        int target = loconautics$targetPos();
        if (!hasTrain) { // cubic breakaway
            // f rises from 1/80 towards 1 as leaving counts down; at leaving 40, f is 0.5 and f
            // cubed 0.125, so the strip has covered an eighth of the way to 5 px past the right
            // edge.
            float f = 1 - loconautics$leaving / 80f;
            loconautics$trainPosition.setValue(target + f * f * f * (bgWidth - target + 5));
            return;
        }
        // approach distance only ever shrinks while the train is present
        float approach = SableTrainClientRegistry.stationApproach(pos);
        // A MAX_VALUE reading is treated as distance 0, the strip's target.
        if (approach >= Float.MAX_VALUE)
            approach = 0;
        // Taking the minimum keeps the strip from sliding back out if the reported distance grows.
        approach = Math.min(approach, loconautics$lastApproach);
        loconautics$lastApproach = approach;
        // For example an approach of 15 gives f 0.5; 30 or more gives 1.
        float f = Mth.clamp(approach / loconautics$APPROACH_RANGE, 0, 1);
        // slides in from off the left edge towards the target
        float slide = target - (target + loconautics$rowWidth()) * f;
        if (loconautics$seeded) {
            float shown = loconautics$trainPosition.getValue();
            // Each tick closes a quarter of the remaining gap, smoothing jumps in the reported
            // distance.
            loconautics$trainPosition.setValue(shown + (slide - shown) * .25f);
            return;
        }
        // After an empty station the strip starts fully off the left and eases in; if the screen
        // opened with a train already there, it starts at the slide position.
        float start = loconautics$sawEmpty ? target - (target + loconautics$rowWidth()) : slide;
        loconautics$trainPosition.startWithValue(start);
        loconautics$seeded = true;
    }

    /** Width of the icon strip: every carriage plus the head icon. */
    @Unique
    private int loconautics$rowWidth() {
        TrainIconType icon = loconautics$scrolledIcon();
        // The head is measured with -1, the same argument render uses for the head icon.
        int w = icon.getIconWidth(-1);
        for (int i = loconautics$spans.length - 1; i >= 1; i--)
            w += icon.getIconWidth(loconautics$spans[i]) + 1;
        return w;
    }

    /** Centred x of the strip, shifted left when it's wider than 130 px. */
    @Unique
    private int loconautics$targetPos() {
        int width = loconautics$rowWidth();
        int target = AllGuiTextures.STATION.getWidth() / 2 - width / 2;
        // A row of 150 px is shifted 20 px further left, so its right end stays where a 130 px
        // row's would.
        return width > 130 ? target - (width - 130) : target;
    }

    /** Fades an icon out towards the background's edges. */
    @Unique
    private float loconautics$edgeFade(float position, int offset, int bgWidth) {
        // Alpha ramps from 0 at 10 px to 1 at 40 px from the left, and back to 0 between bgWidth -
        // 70 and bgWidth - 40; at 25 px from the left the icon is half transparent.
        return Mth.clamp(Math.min((position + offset - 10) / 30, (bgWidth - 40 - position - offset) / 30), 0, 1);
    }

    @Inject(method = "keyPressed", at = @At("HEAD"))
    private void loconautics$commitNameOnEnter(int key, int scan, int mods,
            CallbackInfoReturnable<Boolean> cir) {
        // Injected at HEAD, so the name is sent before the screen handles the key; the key itself
        // is not cancelled.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && trainNameBox.isFocused()) {
            StationBlockEntity be = loconautics$be();
            if (SableTrainClientRegistry.isStationParked(be.getBlockPos()))
                loconautics$sendName(be);
        }
    }

    @Inject(method = "removed", at = @At("TAIL"))
    private void loconautics$commitNameOnClose(CallbackInfo ci) {
        // The box is null if the screen is removed before init ran.
        if (trainNameBox == null)
            return; // closed before init
        StationBlockEntity be = loconautics$be();
        // The name is sent on close whether or not it changed.
        if (SableTrainClientRegistry.isStationParked(be.getBlockPos()))
            loconautics$sendName(be);
    }

    /** The station's saved icon id, falling back to create's default for unknown/blank ids. */
    @Unique
    private TrainIconType loconautics$currentIcon() {
        String id = SableTrainClientRegistry.stationIconType(loconautics$be().getBlockPos());
        if (id.isEmpty())
            return TrainIconType.getDefault();
        // tryParse returns null for a malformed id, which falls back to the default icon.
        ResourceLocation parsed = ResourceLocation.tryParse(id);
        return parsed == null ? TrainIconType.getDefault() : TrainIconType.byId(parsed);
    }

    /** The icon type currently selected in the scroller, so the strip previews it before it's saved. */
    @Unique
    private TrainIconType loconautics$scrolledIcon() {
        int index = loconautics$iconScroll.getState();
        // Out-of-range states, such as -1 from indexOf in tick, fall back to the saved icon.
        return index >= 0 && index < loconautics$iconTypes.size()
                ? TrainIconType.byId(loconautics$iconTypes.get(index))
                : loconautics$currentIcon();
    }

    @Unique
    private void loconautics$sendStyle() {
        int index = loconautics$iconScroll.getState();
        // An out-of-range state sends an empty id, the value loconautics$currentIcon reads back as
        // the default icon.
        String iconId = index >= 0 && index < loconautics$iconTypes.size()
                ? loconautics$iconTypes.get(index).toString() : "";
        CatnipServices.NETWORK
                .sendToServer(new StationSetTrainColorPacket(loconautics$be().getBlockPos(), colorTypeScroll.getState(), iconId));
    }

    @Unique
    private void loconautics$sendName(StationBlockEntity be) {
        CatnipServices.NETWORK
                .sendToServer(new StationSetTrainNamePacket(be.getBlockPos(), trainNameBox.getValue()));
    }

    /** Suppresses the screen's header text while a sable train is shown. */
    @Redirect(method = "renderWindow", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIIZ)I"),
            remap = false)
    private int loconautics$suppressIdleHeader(GuiGraphics graphics, Font font, Component text,
            int x, int y, int color, boolean shadow) {
        // Every drawString call of this signature in renderWindow is redirected, so all such text
        // is skipped while the strip is shown; returning 0 stands for the text width.
        if (loconautics$showingTrain())
            return 0;
        return graphics.drawString(font, text, x, y, color, shadow);
    }

    /** Draws the strip of icon carriages and the name for the sable train. */
    @Inject(method = "renderWindow", at = @At("RETURN"))
    private void loconautics$renderSableTrainDisplay(GuiGraphics graphics, int mouseX, int mouseY,
            float partialTicks, CallbackInfo ci) {
        if (!loconautics$showingTrain())
            return;
        int bgWidth = AllGuiTextures.STATION.getWidth();
        int x = (width - bgWidth) / 2;
        int y = (height - AllGuiTextures.STATION.getHeight()) / 2;
        int[] spans = loconautics$spans;
        TrainIconType icon = loconautics$scrolledIcon();
        // Interpolated by partialTicks so the strip moves smoothly between ticks.
        float position = loconautics$trainPosition.getValue(partialTicks);
        PoseStack ms = graphics.pose();
        ms.pushPose();
        // Icons are drawn at x + offset inside the translated pose, so position shifts the whole
        // strip at once.
        ms.translate(position, 0, 0);
        RenderSystem.enableBlend();
        // carriages first, head icon last
        int offset = 0;
        for (int i = spans.length - 1; i >= 1; i--) {
            // Fade uses position + offset, the icon's actual left edge relative to the background.
            RenderSystem.setShaderColor(1, 1, 1,
                    loconautics$edgeFade(position, offset, bgWidth));
            // render returns the drawn width; the extra 1 px matches loconautics$rowWidth.
            offset += icon.render(spans[i], graphics, x + offset, y + 20) + 1;
        }
        RenderSystem.setShaderColor(1, 1, 1,
                loconautics$edgeFade(position, offset, bgWidth));
        // After this, position + offset is the right end of the head icon, used for the speech
        // pointer.
        offset += icon.render(-1, graphics, x + offset, y + 20);
        RenderSystem.disableBlend();
        ms.popPose();
        // Restores full alpha so later GUI drawing is not faded by the last icon's value.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        // textbox under the strip, with the speech pointer tracking the head
        AllGuiTextures.STATION_TEXTBOX_TOP.render(graphics, x + 21, y + 42);
        UIRenderHelper.drawStretched(graphics, x + 21, y + 60, 150, 26, 0,
                AllGuiTextures.STATION_TEXTBOX_MIDDLE);
        AllGuiTextures.STATION_TEXTBOX_BOTTOM.render(graphics, x + 21, y + 86);
        // The pointer sits 13 px left of the head's right end, kept between 25 and 159 px of the
        // background.
        int speechX = x + (int) Mth.clamp(position + offset - 13, 25, 159);
        AllGuiTextures.STATION_TEXTBOX_SPEECH.render(graphics, speechX, y + 38);
        // While focused, the edit box draws its own text, so placeholder and edit icon are
        // skipped.
        if (!trainNameBox.isFocused()) { // placeholder for unnamed trains
            String name = trainNameBox.getValue();
            String shown = name;
            if (name.isEmpty()) {
                Component placeholder = CreateLang.translateDirect("train.unnamed");
                shown = placeholder.getString();
                // The placeholder is centred with the same rule as a real name, in grey without
                // shadow.
                graphics.drawString(font, placeholder, loconautics$nameBoxX(shown), y + 47, 0x808080, false);
            }
            // edit icon after the name, clamped to the right edge
            int buttonX = loconautics$nameBoxX(shown) + font.width(shown) + 5;
            // Capped at x + 156 so a long name cannot push the icon past the textbox.
            AllGuiTextures.STATION_EDIT_TRAIN_NAME.render(graphics, Math.min(buttonX, x + 156), y + 44);
        }
        loconautics$renderMapColorPreview(graphics);
    }

    /** Whether to draw the strip: we have the parked train, or it just left. */
    @Unique
    private boolean loconautics$showingTrain() {
        // True through the grace ticks and the whole departure countdown.
        return loconautics$hadTrain || loconautics$leaving > 0;
    }

    /** Draws the rotating map marker preview next to the colour scroller. */
    @Unique
    private void loconautics$renderMapColorPreview(GuiGraphics graphics) {
        AllGuiTextures sprite = AllGuiTextures.TRAINMAP_SPRITES;
        sprite.bind();
        int index = colorTypeScroll.getState();
        // Four colours per sprite row; index 5 gives row 1, column 1, so u shifts 128 and v shifts
        // 64.
        int colorRow = index / 4;
        int colorCol = index % 4;
        // The frame advances every 5 ticks and cycles through 8 frames, each 16 px wide.
        int rotation = (AnimationTickHolder.getTicks() / 5) % 8; // 8 rotation frames
        for (int slice = 0; slice < 3; slice++) {
            // Three layers drawn in place in the order of sprite rows 1, 3 and 2.
            int row = slice == 0 ? 1 : slice == 2 ? 2 : 3;
            graphics.blit(sprite.location, colorTypeScroll.getX() + 4, colorTypeScroll.getY() - 1,
                    rotation * 16 + colorCol * 128, row * 16 + colorRow * 64,
                    16, 16, sprite.getWidth(), sprite.getHeight());
        }
    }

    @Unique
    private int loconautics$nameBoxX(String s) {
        int bgWidth = AllGuiTextures.STATION.getWidth();
        int x = (width - bgWidth) / 2;
        // The text width is capped at the box width and padded by 10, then centred on the
        // background's middle.
        return x + bgWidth / 2 - (Math.min(font.width(s), trainNameBox.getWidth()) + 10) / 2;
    }

}
