// Stand-in for Create: com.simibubi.create.content.logistics.packagePort.PackagePortScreen.
package com.simibubi.create.content.logistics.packagePort;

import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/** A package port's screen: its address box, typed in at once, over its slots; closed, it sends the address to the server. */
public class PackagePortScreen extends AbstractSimiContainerScreen<PackagePortMenu> {
    private EditBox addressBox;

    public PackagePortScreen(PackagePortMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        super.init();
        addressBox = addRenderableWidget(new EditBox(font, leftPos + 30, topPos + 8, 110, 12, Component.empty()));
        addressBox.setValue(menu.contentHolder.addressFilter);
        setFocused(addressBox);
    }

    @Override
    public void removed() {
        PacketDistributor.sendToServer(new PackagePortConfigurationPacket(menu.contentHolder.getBlockPos(), addressBox.getValue()));
        super.removed();
    }
}
