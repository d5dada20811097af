/*
 * Takes over Create's package-fetch schedule instruction with the mod's postal behaviour. Because
 * it extends TextScheduleInstruction, the address comes from getLabelText, while the post station
 * still comes from the "PostStation" text-data entry. The title, tooltip and start hooks each
 * cancel Create's method at its head by setting a return value. The PostalEntry methods report the
 * same address and station with the delivery flag off. The client-only editor rows and icon use
 * PostRowWidgets in its fetch form.
 */
package com.rallarel.loconautics.mixin.create.schedule;

import com.rallarel.loconautics.content.trainmail.CreateTrainMail;
import com.rallarel.loconautics.content.trainmail.PostRowWidgets;
import com.rallarel.loconautics.content.trainmail.PostRows;
import com.rallarel.loconautics.content.trainmail.PostalEntry;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.schedule.destination.FetchPackagesInstruction;
import com.simibubi.create.content.trains.schedule.destination.TextScheduleInstruction;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FetchPackagesInstruction.class)
public abstract class FetchPackagesInstructionMixin extends TextScheduleInstruction implements PostalEntry {

    /**
     * The title is built from the post station and the label text, which is the same address that
     * loconautics$address returns.
     */
    @Inject(method = "getTitleAs", at = @At("HEAD"), cancellable = true)
    private void loconautics$title(String type, CallbackInfoReturnable<List<Component>> cir) {
        cir.setReturnValue(PostRows.fetchTitle(textData("PostStation"), getLabelText()));
    }

    /**
     * An injection is used here, not an override, and it always replaces the result. false selects
     * the fetch form of the station tooltip.
     */
    @Inject(method = "getSecondLineTooltip", at = @At("HEAD"), cancellable = true)
    private void loconautics$iconTooltip(int slot, CallbackInfoReturnable<List<Component>> cir) {
        cir.setReturnValue(PostRows.stationTooltip(false));
    }

    /**
     * Always sets a return value, so Create's own start code never runs. CreateTrainMail.fetch
     * takes the address first and the post station second, the same order the delivery instruction
     * uses.
     */
    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void loconautics$start(ScheduleRuntime runtime, Level level, CallbackInfoReturnable<DiscoveredPath> cir) {
        cir.setReturnValue(CreateTrainMail.fetch(runtime, getLabelText(), textData("PostStation")));
    }

    @Override
    public String loconautics$address() {
        return getLabelText();
    }

    @Override
    public String loconautics$post() {
        return textData("PostStation");
    }

    /**
     * false marks this entry as a fetch. The delivery instruction returns true.
     */
    @Override
    public boolean loconautics$delivers() {
        return false;
    }

    /**
     * Uses the same row builder as delivery, with false to pick the fetch variant.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public void initConfigurationWidgets(ModularGuiLineBuilder builder) {
        PostRowWidgets.addRows(builder, false);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean renderSpecialIcon(GuiGraphics graphics, int x, int y) {
        return PostRowWidgets.renderEditorIcons(graphics, x, y);
    }
}
