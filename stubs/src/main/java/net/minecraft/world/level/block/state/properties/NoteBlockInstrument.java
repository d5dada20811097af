// Stand-in for Minecraft: net.minecraft.world.level.block.state.properties.NoteBlockInstrument.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.StringRepresentable;

/**
 * Only the sixteen base-block instruments are listed, while Minecraft's enum also has the mob-head
 * and custom-head instruments.
 */
public enum NoteBlockInstrument implements StringRepresentable {
    HARP("harp"),
    BASEDRUM("basedrum"),
    SNARE("snare"),
    HAT("hat"),
    BASS("bass"),
    FLUTE("flute"),
    BELL("bell"),
    GUITAR("guitar"),
    CHIME("chime"),
    XYLOPHONE("xylophone"),
    IRON_XYLOPHONE("iron_xylophone"),
    COW_BELL("cow_bell"),
    DIDGERIDOO("didgeridoo"),
    BIT("bit"),
    BANJO("banjo"),
    PLING("pling");

    private final String name;
    private final Holder<SoundEvent> soundEvent;

    NoteBlockInstrument(String name) {
        this.name = name;
        ResourceLocation id = ResourceLocation.withDefaultNamespace("block.note_block." + name);
        this.soundEvent = BuiltInRegistries.SOUND_EVENT.add(id, SoundEvent.createVariableRangeEvent(id));
    }

    public Holder<SoundEvent> getSoundEvent() {
        return soundEvent;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
