/*
 * Registers every network payload of the mod in one place, during NeoForge's
 * RegisterPayloadHandlersEvent. Each payload is declared once with its TYPE, which identifies it,
 * its STREAM_CODEC, which writes and reads it, and its handle method. playToServer or playToClient
 * fixes which side may send it and which side runs the handler. The version string passed to the
 * registrar is compared between client and server when they connect.
 */
package com.rallarel.loconautics.network;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.network.packets.attachment.GrabDragPacket;
import com.rallarel.loconautics.network.packets.attachment.GrabStopPacket;
import com.rallarel.loconautics.network.packets.attachment.GrabUndockPacket;
import com.rallarel.loconautics.network.packets.attachment.HoseAttachPacket;
import com.rallarel.loconautics.network.packets.attachment.HoseFlowPacket;
import com.rallarel.loconautics.network.packets.attachment.HoseLinkPacket;
import com.rallarel.loconautics.network.packets.attachment.HoseSprayColorSyncPacket;
import com.rallarel.loconautics.network.packets.attachment.SteelCableBreakPacket;
import com.rallarel.loconautics.network.packets.attachment.StrandHookGrabPacket;
import com.rallarel.loconautics.network.packets.attachment.StrandKnotGrabPacket;
import com.rallarel.loconautics.network.packets.attachment.StrandPointsPacket;
import com.rallarel.loconautics.network.packets.boiler.BoilerContributionsSyncPacket;
import com.rallarel.loconautics.network.packets.casingpicker.CasingSwapPacket;
import com.rallarel.loconautics.network.packets.controls.LeverSetPacket;
import com.rallarel.loconautics.network.packets.controls.LocomotiveGaugeSelectPacket;
import com.rallarel.loconautics.network.packets.controls.ValveOpenPacket;
import com.rallarel.loconautics.network.packets.controls.ValveTurnPacket;
import com.rallarel.loconautics.network.packets.controls.selector.ButtonSelectorApplyPacket;
import com.rallarel.loconautics.network.packets.controls.selector.LeverSelectorApplyPacket;
import com.rallarel.loconautics.network.packets.controls.selector.PanelInvertPacket;
import com.rallarel.loconautics.network.packets.controls.selector.PanelLabelPacket;
import com.rallarel.loconautics.network.packets.controls.selector.SwitchSelectorApplyPacket;
import com.rallarel.loconautics.network.packets.controls.selector.ValveSelectorApplyPacket;
import com.rallarel.loconautics.network.packets.debug.DebugLinePacket;
import com.rallarel.loconautics.network.packets.schedule.BlazeConductorHatPacket;
import com.rallarel.loconautics.network.packets.schedule.ConductorHatPacket;
import com.rallarel.loconautics.network.packets.schedule.MapColorRequestPacket;
import com.rallarel.loconautics.network.packets.schedule.MapColorResponsePacket;
import com.rallarel.loconautics.network.packets.train.AssembleSableTrainPacket;
import com.rallarel.loconautics.network.packets.train.DisassembleSableTrainPacket;
import com.rallarel.loconautics.network.packets.train.PlaceStoredTrainPacket;
import com.rallarel.loconautics.network.packets.train.PortalCutPacket;
import com.rallarel.loconautics.network.packets.train.RelocatePreviewPacket;
import com.rallarel.loconautics.network.packets.train.RelocatePreviewResultPacket;
import com.rallarel.loconautics.network.packets.train.SableTrainSyncPacket;
import com.rallarel.loconautics.network.packets.train.StationParkedSyncPacket;
import com.rallarel.loconautics.network.packets.train.StationSetTrainColorPacket;
import com.rallarel.loconautics.network.packets.train.StationSetTrainNamePacket;
import com.rallarel.loconautics.network.packets.train.SubLevelFrameSyncPacket;
import com.rallarel.loconautics.network.packets.train.SuspensionLeanPacket;
import com.rallarel.loconautics.network.packets.train.TrainHornPacket;
import com.rallarel.loconautics.network.packets.turntablebearing.TurntableConfigurePacket;
import com.rallarel.loconautics.network.packets.variantpicker.BlockVariantApplyPacket;
import com.rallarel.loconautics.network.packets.variantpicker.HatColorApplyPacket;
import com.rallarel.loconautics.network.packets.variantpicker.VariantFamilySyncPacket;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers every payload of the mod with its stream codec and handler, under the mod's network
 * version.
 */
public final class LoconauticsPackets {

    /**
     * No instances; the class only holds the static register.
     */
    private LoconauticsPackets() {
    }

    /**
     * Each payload type may be registered only once, so adding a payload means one new line in the
     * direction it travels.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The version constant is written as a decimal string, so a version of 3 registers as "3";
        // changing the constant changes what both sides must have to connect.
        PayloadRegistrar registrar = event.registrar(Integer.toString(LoconauticsConstants.NETWORK_VERSION));
        // Client to server.
        registrar.playToServer(GrabDragPacket.TYPE, GrabDragPacket.STREAM_CODEC, GrabDragPacket::handle);
        // The grab, hose, cable and strand payloads from the attachment package are sent by the
        // client and handled on the server.
        registrar.playToServer(GrabStopPacket.TYPE, GrabStopPacket.STREAM_CODEC, GrabStopPacket::handle);
        registrar.playToServer(GrabUndockPacket.TYPE, GrabUndockPacket.STREAM_CODEC, GrabUndockPacket::handle);
        registrar.playToServer(HoseAttachPacket.TYPE, HoseAttachPacket.STREAM_CODEC, HoseAttachPacket::handle);
        registrar.playToServer(HoseLinkPacket.TYPE, HoseLinkPacket.STREAM_CODEC, HoseLinkPacket::handle);
        registrar.playToServer(SteelCableBreakPacket.TYPE, SteelCableBreakPacket.STREAM_CODEC, SteelCableBreakPacket::handle);
        registrar.playToServer(StrandHookGrabPacket.TYPE, StrandHookGrabPacket.STREAM_CODEC, StrandHookGrabPacket::handle);
        registrar.playToServer(StrandKnotGrabPacket.TYPE, StrandKnotGrabPacket.STREAM_CODEC, StrandKnotGrabPacket::handle);
        // From the casing picker package; client to server.
        registrar.playToServer(CasingSwapPacket.TYPE, CasingSwapPacket.STREAM_CODEC, CasingSwapPacket::handle);
        // The controls packages add lever, gauge and valve payloads here, and the selector and
        // panel payloads in the lines that follow.
        registrar.playToServer(LeverSetPacket.TYPE, LeverSetPacket.STREAM_CODEC, LeverSetPacket::handle);
        registrar.playToServer(LocomotiveGaugeSelectPacket.TYPE, LocomotiveGaugeSelectPacket.STREAM_CODEC, LocomotiveGaugeSelectPacket::handle);
        registrar.playToServer(ValveTurnPacket.TYPE, ValveTurnPacket.STREAM_CODEC, ValveTurnPacket::handle);
        registrar.playToServer(ButtonSelectorApplyPacket.TYPE, ButtonSelectorApplyPacket.STREAM_CODEC, ButtonSelectorApplyPacket::handle);
        registrar.playToServer(LeverSelectorApplyPacket.TYPE, LeverSelectorApplyPacket.STREAM_CODEC, LeverSelectorApplyPacket::handle);
        registrar.playToServer(PanelInvertPacket.TYPE, PanelInvertPacket.STREAM_CODEC, PanelInvertPacket::handle);
        registrar.playToServer(PanelLabelPacket.TYPE, PanelLabelPacket.STREAM_CODEC, PanelLabelPacket::handle);
        registrar.playToServer(SwitchSelectorApplyPacket.TYPE, SwitchSelectorApplyPacket.STREAM_CODEC, SwitchSelectorApplyPacket::handle);
        registrar.playToServer(ValveSelectorApplyPacket.TYPE, ValveSelectorApplyPacket.STREAM_CODEC, ValveSelectorApplyPacket::handle);
        // The request half of a pair; MapColorResponsePacket, registered below, travels the other
        // way.
        registrar.playToServer(MapColorRequestPacket.TYPE, MapColorRequestPacket.STREAM_CODEC, MapColorRequestPacket::handle);
        // From here to the station name payload, the train package's client-sent payloads are
        // registered, interleaved with the turntable and variant picker ones below.
        registrar.playToServer(PlaceStoredTrainPacket.TYPE, PlaceStoredTrainPacket.STREAM_CODEC, PlaceStoredTrainPacket::handle);
        // Pairs with RelocatePreviewResultPacket, which the server sends back and which is
        // registered below.
        registrar.playToServer(RelocatePreviewPacket.TYPE, RelocatePreviewPacket.STREAM_CODEC, RelocatePreviewPacket::handle);
        registrar.playToServer(StationSetTrainColorPacket.TYPE, StationSetTrainColorPacket.STREAM_CODEC, StationSetTrainColorPacket::handle);
        registrar.playToServer(AssembleSableTrainPacket.TYPE, AssembleSableTrainPacket.STREAM_CODEC, AssembleSableTrainPacket::handle);
        registrar.playToServer(DisassembleSableTrainPacket.TYPE, DisassembleSableTrainPacket.STREAM_CODEC, DisassembleSableTrainPacket::handle);
        registrar.playToServer(StationSetTrainNamePacket.TYPE, StationSetTrainNamePacket.STREAM_CODEC, StationSetTrainNamePacket::handle);
        // The only payload from the turntablebearing package.
        registrar.playToServer(TurntableConfigurePacket.TYPE, TurntableConfigurePacket.STREAM_CODEC, TurntableConfigurePacket::handle);
        // The variant picker's apply payloads; the family sync from the same package goes the
        // other way, as the last registration.
        registrar.playToServer(BlockVariantApplyPacket.TYPE, BlockVariantApplyPacket.STREAM_CODEC, BlockVariantApplyPacket::handle);
        registrar.playToServer(HatColorApplyPacket.TYPE, HatColorApplyPacket.STREAM_CODEC, HatColorApplyPacket::handle);
        // Server to client.
        registrar.playToClient(HoseFlowPacket.TYPE, HoseFlowPacket.STREAM_CODEC, HoseFlowPacket::handle);
        // The hose flow and spray colour payloads from the attachment package, and the strand
        // points just after them, go from server to client.
        registrar.playToClient(HoseSprayColorSyncPacket.TYPE, HoseSprayColorSyncPacket.STREAM_CODEC, HoseSprayColorSyncPacket::handle);
        registrar.playToClient(StrandPointsPacket.TYPE, StrandPointsPacket.STREAM_CODEC, StrandPointsPacket::handle);
        // From the boiler package; the only one registered from it.
        registrar.playToClient(BoilerContributionsSyncPacket.TYPE, BoilerContributionsSyncPacket.STREAM_CODEC, BoilerContributionsSyncPacket::handle);
        // ValveOpenPacket is the only controls payload sent by the server; the other controls
        // payloads are registered above as client-to-server.
        registrar.playToClient(ValveOpenPacket.TYPE, ValveOpenPacket.STREAM_CODEC, ValveOpenPacket::handle);
        // From the debug package; the client handles it.
        registrar.playToClient(DebugLinePacket.TYPE, DebugLinePacket.STREAM_CODEC, DebugLinePacket::handle);
        // The schedule package's hat payloads and the map colour response travel server to client.
        registrar.playToClient(BlazeConductorHatPacket.TYPE, BlazeConductorHatPacket.STREAM_CODEC, BlazeConductorHatPacket::handle);
        registrar.playToClient(ConductorHatPacket.TYPE, ConductorHatPacket.STREAM_CODEC, ConductorHatPacket::handle);
        // Answers MapColorRequestPacket, registered above.
        registrar.playToClient(MapColorResponsePacket.TYPE, MapColorResponsePacket.STREAM_CODEC, MapColorResponsePacket::handle);
        // The train package's server-sent payloads run from here to TrainHornPacket.
        registrar.playToClient(PortalCutPacket.TYPE, PortalCutPacket.STREAM_CODEC, PortalCutPacket::handle);
        // The answer to RelocatePreviewPacket, registered above.
        registrar.playToClient(RelocatePreviewResultPacket.TYPE, RelocatePreviewResultPacket.STREAM_CODEC, RelocatePreviewResultPacket::handle);
        registrar.playToClient(SableTrainSyncPacket.TYPE, SableTrainSyncPacket.STREAM_CODEC, SableTrainSyncPacket::handle);
        registrar.playToClient(StationParkedSyncPacket.TYPE, StationParkedSyncPacket.STREAM_CODEC, StationParkedSyncPacket::handle);
        registrar.playToClient(SubLevelFrameSyncPacket.TYPE, SubLevelFrameSyncPacket.STREAM_CODEC, SubLevelFrameSyncPacket::handle);
        registrar.playToClient(SuspensionLeanPacket.TYPE, SuspensionLeanPacket.STREAM_CODEC, SuspensionLeanPacket::handle);
        registrar.playToClient(TrainHornPacket.TYPE, TrainHornPacket.STREAM_CODEC, TrainHornPacket::handle);
        // Pairs with the variant picker's client-sent apply payloads registered above.
        registrar.playToClient(VariantFamilySyncPacket.TYPE, VariantFamilySyncPacket.STREAM_CODEC, VariantFamilySyncPacket::handle);
    }
}
