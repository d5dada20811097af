/*
 * Takes over Create's package-delivery schedule instruction with the mod's postal behaviour, using
 * the "Text" text-data entry as the address and "PostStation" as the post station. The title and
 * start hooks run at the head of Create's methods and set a return value, which cancels the
 * original code. The PostalEntry methods expose the same two values, plus a flag marking this
 * entry as a delivery. The editor widgets and icon, which are client only, come from
 * PostRowWidgets in its delivery form.
 */
package com.rallarel.loconautics.mixin.create.schedule;

import com.rallarel.loconautics.content.trainmail.CreateTrainMail;
import com.rallarel.loconautics.content.trainmail.PostRowWidgets;
import com.rallarel.loconautics.content.trainmail.PostRows;
import com.rallarel.loconautics.content.trainmail.PostalEntry;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.schedule.destination.DeliverPackagesInstruction;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;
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

@Mixin(DeliverPackagesInstruction.class)
public abstract class DeliverPackagesInstructionMixin extends ScheduleInstruction implements PostalEntry {

    /**
     * The title is built from the post station first and the address second, the reverse of the
     * order these values are stored under.
     */
    @Inject(method = "getTitleAs", at = @At("HEAD"), cancellable = true)
    private void loconautics$title(String type, CallbackInfoReturnable<List<Component>> cir) {
        cir.setReturnValue(PostRows.deliverTitle(textData("PostStation"), textData("Text")));
    }

    /**
     * A return value is always set here, so Create's own start logic never runs. The path comes
     * from CreateTrainMail.deliver, called with the address before the post station.
     */
    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void loconautics$start(ScheduleRuntime runtime, Level level, CallbackInfoReturnable<DiscoveredPath> cir) {
        cir.setReturnValue(CreateTrainMail.deliver(runtime, textData("Text"), textData("PostStation")));
    }

    @Override
    public String loconautics$address() {
        return textData("Text");
    }

    @Override
    public String loconautics$post() {
        return textData("PostStation");
    }

    /**
     * Always true here, while the fetch instruction returns false, so consumers of PostalEntry can
     * tell the two apart.
     */
    @Override
    public boolean loconautics$delivers() {
        return true;
    }

    /**
     * Overridden directly in this class, whereas the fetch instruction injects into the same
     * method. Passing true selects the delivery form of the tooltip.
     */
    @Override
    public List<Component> getSecondLineTooltip(int slot) {
        return PostRows.stationTooltip(true);
    }

    /**
     * Passing true gives the delivery rows. Rendering the icon and reading the data stay the same
     * for both instructions.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public void initConfigurationWidgets(ModularGuiLineBuilder builder) {
        PostRowWidgets.addRows(builder, true);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean renderSpecialIcon(GuiGraphics graphics, int x, int y) {
        return PostRowWidgets.renderEditorIcons(graphics, x, y);
    }
}
