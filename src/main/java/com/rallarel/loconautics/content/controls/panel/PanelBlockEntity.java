package com.rallarel.loconautics.content.controls.panel;

import com.rallarel.loconautics.content.controls.panellever.LeverHoldInteraction;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.api.schematic.nbt.PartialSafeNBT;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The host block entity of a panel. Each cavity slot holds at most one
 * {@link PanelPart}, together with its label, link transmitter, inversion and
 * glass state.
 */
public class PanelBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation, PartialSafeNBT {

    /**
     * These keys name saved data, so renaming any of them leaves existing saves and copies unread.
     */
    private static final String PARTS_TAG = "Gauges";
    private static final String TYPE_KEY = "Type";
    private static final String LINKS_TAG = "LinkFrequencies";
    private static final String LABELS_TAG = "Labels";
    private static final String INVERTED_TAG = "Inverted";
    private static final String GLASS_TAG = "GlassOpen";

    /**
     * The per-slot tags. They are removed from a stripped tag, or trimmed down
     * to the picked slot when a single part is pick-copied.
     */
    private static final List<String> PICK_TAGS = List.of(PARTS_TAG, LINKS_TAG, LABELS_TAG, INVERTED_TAG, GLASS_TAG);

    /** Chase speed of the backlight toward its target level. */
    private static final double BULB_CHASE_SPEED = 0.7;

    /** Age given to a lid seen for the first time, so it reads as settled. */
    private static final long SETTLED_MILLIS = 100_000L;

    /** A lid's last known state and the moment it started moving there. */
    private record GlassLid(boolean open, long startMillis) {}

    /** Uses on the same slot this close together, in game ticks, count as one held use. */
    private static final long HOLD_REPEAT_TICKS = 5L;

    /**
     * The parts map is the source of truth, and every other per-slot map and set follows its keys.
     */
    protected final Map<PanelSlot, PanelPart> parts = new EnumMap<>(PanelSlot.class);
    /** Populated lazily per part. */
    private final Map<PanelSlot, LerpedFloat> animations = new EnumMap<>(PanelSlot.class);
    private final Map<PanelSlot, LerpedFloat> bulbs = new EnumMap<>(PanelSlot.class);
    private final Map<PanelSlot, PanelLinkTransmitter> transmitters = new EnumMap<>(PanelSlot.class);
    private final Map<PanelSlot, Component> labels = new EnumMap<>(PanelSlot.class);
    /** Slots whose output signal is inverted. */
    private final Set<PanelSlot> inverted = EnumSet.noneOf(PanelSlot.class);
    /** Slots whose glass is swung open. */
    private final Set<PanelSlot> glassOpen = EnumSet.noneOf(PanelSlot.class);
    /** Per-slot lid animation state; never saved. */
    private final Map<PanelSlot, GlassLid> lids = new EnumMap<>(PanelSlot.class);
    /**
     * Holds the game time of the last glass use per slot. It is cleared only when the part is
     * removed.
     */
    private final Map<PanelSlot, Long> lastGlassUse = new EnumMap<>(PanelSlot.class);

    /**
     * This is set by onAssembled and consumed on the next server tick.
     */
    @Nullable
    private BlockPos assemblyShift;

    public PanelBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(final List<BlockEntityBehaviour> behaviours) {
        // Signals are per-slot `PanelLinkTransmitter`s.
    }

    /**
     * Remembers the shift a move applied to the host; the parts are
     * re-anchored on the next server tick.
     */
    public void onAssembled(final BlockPos shift) { assemblyShift = shift; }

    /** Re-anchors every stored part by the shift recorded in {@link #onAssembled}. */
    private void relocateParts() {
        // The shift is taken and cleared before the loop so each assembly relocates the parts
        // exactly once.
        final BlockPos shift = assemblyShift;
        assemblyShift = null;
        for (final PanelSlot slot : PanelSlot.values()) {
            final PanelPart part = parts.get(slot);
            if (part == null) continue;
            final PanelPart moved = part.relocated(level, shift, false);
            // The part is only rewritten when relocation actually changed it, which avoids
            // needless updates.
            if (!moved.equals(part)) replacePart(slot, moved);
        }
    }

    /** How often, and for how long, in ticks, a pasted copy is watched for its parts. */
    private static final int COPY_RETRY_TICKS = 10;
    /**
     * This is 1200 ticks, one minute at 20 ticks per second. With retries every 10 ticks, that
     * gives at most 120 attempts.
     */
    private static final int COPY_WINDOW_TICKS = 20 * 60;

    private final Map<PanelSlot, PanelPart> pendingCopies = new EnumMap<>(PanelSlot.class);
    /** Offset from the saved origin to this position; set while pasted parts are followed. */
    @Nullable
    private BlockPos schematicShift;
    /**
     * Counts server ticks since the last load. read resets it to zero.
     */
    private int schematicTicks;

    /**
     * Re-anchors the parts of a pasted copy by the schematic shift. A part
     * still equal to its stored original is retried until it relocates or the
     * window runs out; a part that changed or was removed is dropped.
     */
    private void followCopiedParts() {
        schematicTicks++;
        // The counter advances every tick, but only every tenth tick does any work.
        if (schematicTicks % COPY_RETRY_TICKS != 0) return;
        final var it = pendingCopies.entrySet().iterator();
        while (it.hasNext()) {
            final var entry = it.next();
            final PanelPart now = parts.get(entry.getKey());
            final PanelPart original = entry.getValue();
            // A part removed or replaced by other means since the load is no longer followed, so
            // its new state is never overwritten.
            if (now == null || !now.equals(original)) {
                it.remove(); // taken out, or already changed
                continue;
            }
            final PanelPart moved = original.relocated(level, schematicShift, true);
            // A part equal to its original after relocating cannot move yet, so it stays pending
            // and is tried again next interval.
            if (moved.equals(original)) continue; // nothing to move yet
            replacePart(entry.getKey(), moved);
            it.remove();
        }
        // Clearing schematicShift ends the following, because tick only calls this while the shift
        // is set.
        if (pendingCopies.isEmpty() || schematicTicks > COPY_WINDOW_TICKS) {
            pendingCopies.clear();
            schematicShift = null;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Relocation, part ticks and transmission run only on the server. Animations below run on
        // both sides.
        final boolean server = level != null && !level.isClientSide;
        if (server && assemblyShift != null) relocateParts();
        if (server && schematicShift != null) followCopiedParts();
        for (final PanelSlot slot : PanelSlot.values()) {
            final PanelPart part = parts.get(slot);
            if (part == null) continue;
            if (server) {
                part.serverTick(this, slot);
                transmit(slot, part);
            }
            // animation() creates the value on first use, so each part starts from its own
            // newAnimation.
            final LerpedFloat animation = animation(slot);
            animation.chase(part.animationTarget(this), part.chaseSpeed(), LerpedFloat.Chaser.EXP);
            animation.tickChaser();
            // The backlight chases its level instead of snapping to it.
            final LerpedFloat bulb = bulbs.computeIfAbsent(slot, k -> LerpedFloat.linear().startWithValue(0));
            bulb.chase(bulbTarget(slot, part), BULB_CHASE_SPEED, LerpedFloat.Chaser.EXP);
            bulb.tickChaser();
        }
    }

    /** The level the backlight chases toward. */
    private float bulbTarget(final PanelSlot slot, final PanelPart part) {
        return part.lightLevel(this, slot);
    }

    /** The backlight's current level, or zero for a slot without one. */
    public float bulbGlow(final PanelSlot slot, final float partialTick) {
        final LerpedFloat bulb = bulbs.get(slot);
        // A slot that never ticked a part has no bulb and reads as unlit.
        return bulb == null ? 0f : bulb.getValue(partialTick);
    }

    private void transmit(final PanelSlot slot, final PanelPart part) {
        final PanelLinkTransmitter transmitter = transmitters.get(slot);
        // Only a RedstoneLinkedPart with a stored frequency transmits. Any other part in a slot
        // with a frequency sends nothing.
        if (transmitter == null || !(part instanceof RedstoneLinkedPart linked)) return;
        transmitter.transmit(level, outputSignal(slot, linked.signal(level)));
    }

    /** The link transmitter of a slot, if any. */
    @Nullable public PanelLinkTransmitter transmitter(final PanelSlot slot) { return transmitters.get(slot); }

    /**
     * Whether this exact part instance has a link frequency set. Compared by
     * identity, not by slot.
     */
    public boolean hasLinkFrequency(final PanelPart part) {
        // This compares by identity, so an equal but separate part instance reports no frequency.
        for (final PanelSlot slot : transmitters.keySet()) if (parts.get(slot) == part) return true;
        return false;
    }

    /**
     * Stores the frequency of one slot. Replacing a frequency releases the
     * previous transmitter. Empty frequencies are not stored at all.
     */
    public void setLinkFrequency(final PanelSlot slot, final ItemStack first, final ItemStack second) {
        // The old transmitter is released first, so an empty frequency acts as clearing the link.
        dropTransmitter(slot);
        if (!PanelLinkTransmitter.isEmpty(first, second)) {
            transmitters.put(slot, new PanelLinkTransmitter(this, first, second));
        }
        notifyUpdate();
    }

    private void dropTransmitter(final PanelSlot slot) {
        final PanelLinkTransmitter transmitter = transmitters.remove(slot);
        // Without a level the transmitter is only forgotten, not released.
        if (transmitter != null && level != null) transmitter.release(level);
    }

    private void dropAllTransmitters() {
        for (final PanelSlot slot : PanelSlot.values()) dropTransmitter(slot);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Releases every slot's link when the block entity goes away.
        dropAllTransmitters();
    }

    /** The (lazily started) animated value of a slot's part. */
    public LerpedFloat animation(final PanelSlot slot) {
        return animations.computeIfAbsent(slot, k -> {
            final PanelPart part = parts.get(k);
            // An empty slot gets a plain linear value starting at 0.
            return part == null ? LerpedFloat.linear().startWithValue(0) : part.newAnimation();
        });
    }

    public boolean hasPart(final PanelSlot slot) { return parts.containsKey(slot); }

    /** How many parts are installed. */
    public int partCount() { return parts.size(); }

    /** Whether every slot the cabinet can hold is occupied. */
    public boolean isFull() { return parts.size() >= slots().length; }

    /** The cavity slots this host offers. */
    public PanelSlot[] slots() { return PanelSlot.values(); }

    @Nullable
    public PanelPart getPart(final PanelSlot slot) { return parts.get(slot); }

    public ItemStack stackForSlot(final PanelSlot slot) {
        final PanelPart part = parts.get(slot);
        if (part == null) return ItemStack.EMPTY;
        final ItemStack stack = part.asStack();
        final Component label = labels.get(slot);
        // The label travels with the dropped or picked stack as its custom name.
        if (label != null) stack.set(DataComponents.CUSTOM_NAME, label);
        return stack;
    }

    public boolean isInverted(final PanelSlot slot) { return inverted.contains(slot); }

    /** Does nothing for an empty slot or when the value is unchanged. */
    public void setInverted(final PanelSlot slot, final boolean value) {
        // Returning early on an unchanged value avoids a sync for nothing.
        if (!hasPart(slot) || inverted.contains(slot) == value) return;
        if (value) inverted.add(slot);
        else inverted.remove(slot);
        notifyUpdate();
    }

    public boolean isGlassClosed(final PanelSlot slot) {
        final PanelPart part = parts.get(slot);
        // A slot without glass, or without a part, never counts as closed.
        return part != null && part.glass() != null && !glassOpen.contains(slot);
    }

    /**
     * Toggles the glass from a use. A use within {@link #HOLD_REPEAT_TICKS}
     * of the previous one on the same slot is ignored, and every use, acted
     * on or not, restarts that distance.
     */
    public void toggleGlassFromUse(final PanelSlot slot) {
        if (level == null) return;
        final long now = level.getGameTime();
        // The use is recorded even when ignored, so a steady hold never retoggles. Uses at 100,
        // 103 and 107 toggle only at 100, while a use at 113 toggles again.
        final Long last = lastGlassUse.put(slot, now);
        if (last != null && now - last <= HOLD_REPEAT_TICKS) return;
        toggleGlass(slot);
    }

    public void toggleGlass(final PanelSlot slot) { setGlassOpen(slot, !glassOpen.contains(slot)); }

    /**
     * Does nothing when the slot has no glass or nothing changed. Plays the
     * iron trapdoor sound on the server.
     */
    public void setGlassOpen(final PanelSlot slot, final boolean value) {
        final PanelPart part = parts.get(slot);
        if (part == null || part.glass() == null || glassOpen.contains(slot) == value) return;
        if (value) glassOpen.add(slot);
        else glassOpen.remove(slot);
        // The sound plays only on the server, with no excluded player, at volume 0.5 and pitch
        // 1.4.
        if (level != null && !level.isClientSide) level.playSound(null, worldPosition,
            value ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.5f, 1.4f);
        notifyUpdate();
    }

    /**
     * The sampled angle of a lid. A lid read for the first time starts
     * settled in its current state; a change of state restarts the swing.
     */
    public float glassAngle(final PanelSlot slot) {
        final boolean open = glassOpen.contains(slot);
        final long now = Util.getMillis();
        GlassLid lid = lids.get(slot);
        // Backdating the start by 100 seconds makes a lid seen for the first time, for example
        // after a load, read as fully swung.
        if (lid == null) lid = new GlassLid(open, now - SETTLED_MILLIS);
        else if (lid.open() != open) lid = new GlassLid(open, now);
        lids.put(slot, lid);
        // The elapsed time is passed in seconds, for example 250 ms becomes 0.25.
        return PanelGlassLid.angle(lid.open(), (now - lid.startMillis()) / 1000f);
    }

    /** The signal a slot transmits, reversed when the slot is inverted. */
    public int outputSignal(final PanelSlot slot, final int signal) { return inverted.contains(slot) ? 15 - signal : signal; }

    @Nullable
    public Component label(final PanelSlot slot) { return labels.get(slot); }

    /** Ignored for an empty slot; a {@code null} label clears it. */
    public void setLabel(final PanelSlot slot, @Nullable final Component label) {
        if (!hasPart(slot)) return;
        if (label == null) labels.remove(slot);
        else labels.put(slot, com.rallarel.loconautics.foundation.LabelText.parse(label));
        notifyUpdate();
    }

    /** The preferred slot if free, else the first free one, or {@code null} when full. */
    @Nullable
    public PanelSlot firstFreeSlot(final PanelSlot preferred) {
        // The preferred slot wins. Otherwise slots are tried in the order slots() returns them.
        if (!hasPart(preferred)) return preferred;
        for (final PanelSlot slot : slots()) if (!hasPart(slot)) return slot;
        return null;
    }

    /**
     * Whether the host is a <em>center</em> module: one part that owns the
     * whole panel instead of sitting in a corner.
     */
    private boolean centered;

    /** Whether this host is a center module. */
    public boolean isCentered() { return centered && parts.size() == 1; }

    /** The center module's sole slot, or {@code null} for a corner module. */
    @Nullable public PanelSlot soleSlot() { return isCentered() ? parts.keySet().iterator().next() : null; }

    /**
     * Leaves the center layout, moving the sole part and its state to the
     * top-left slot unless it is already there or the incoming part goes
     * there.
     */
    private void vacateCenter(final PanelSlot incoming) {
        // The sole slot must be read before centered is cleared, since soleSlot depends on that
        // flag.
        final PanelSlot sole = soleSlot();
        centered = false;
        // When the incoming part takes TOP_LEFT, the sole part stays where it is.
        if (sole == null || sole == PanelSlot.TOP_LEFT || incoming == PanelSlot.TOP_LEFT) return;
        parts.put(PanelSlot.TOP_LEFT, parts.remove(sole));
        final LerpedFloat animation = animations.remove(sole);
        if (animation != null) animations.put(PanelSlot.TOP_LEFT, animation);
        final LerpedFloat bulb = bulbs.remove(sole);
        if (bulb != null) bulbs.put(PanelSlot.TOP_LEFT, bulb);
        final Component label = labels.remove(sole);
        if (label != null) labels.put(PanelSlot.TOP_LEFT, label);
        if (inverted.remove(sole)) inverted.add(PanelSlot.TOP_LEFT);
        if (glassOpen.remove(sole)) glassOpen.add(PanelSlot.TOP_LEFT);
        // The lid state is dropped instead of moved, so it reads as settled again in its new slot.
        lids.remove(sole);
        final PanelLinkTransmitter transmitter = transmitters.remove(sole);
        // The transmitter is moved, not released, so the link stays live without a gap.
        if (transmitter != null) transmitters.put(PanelSlot.TOP_LEFT, transmitter);
    }

    public boolean putPart(final PanelSlot slot, final PanelPart part) { return putPart(slot, part, false); }

    /**
     * @param center whether this part is a center module. Only honoured on an
     *               empty host.
     */
    public boolean putPart(final PanelSlot slot, final PanelPart part, final boolean center) {
        if (hasPart(slot)) return false;
        // Any center layout is left before placing. The flag is then set again only if the host is
        // still empty.
        vacateCenter(slot);
        if (parts.isEmpty()) centered = center;
        parts.put(slot, part);
        // Syncing the slots updates the block state properties as well as the client.
        syncSlots();
        return true;
    }

    /** Swaps the part in an occupied slot, keeping the slot's other state. */
    public void replacePart(final PanelSlot slot, final PanelPart part) {
        // Only the part itself changes. Animations, label, inversion, glass and link are kept.
        if (!hasPart(slot)) return;
        parts.put(slot, part);
        notifyUpdate();
    }

    /** Returns whether a part was removed. */
    public boolean removePart(final PanelSlot slot) {
        final PanelPart removed = parts.remove(slot);
        if (removed == null) return false;
        // Part resources are only released on the server.
        if (level != null && !level.isClientSide) removed.onRemoved(this);
        // Every per-slot state is cleared so a later part in this slot starts fresh.
        dropTransmitter(slot);
        animations.remove(slot);
        bulbs.remove(slot);
        labels.remove(slot);
        inverted.remove(slot);
        glassOpen.remove(slot);
        lids.remove(slot);
        lastGlassUse.remove(slot);
        syncSlots();
        return true;
    }

    /** Releases every part's resources without changing the stored parts; server only. */
    public void releaseParts() {
        if (level != null && !level.isClientSide) {
            // The parts stay in the map. Only their resources and every link are released.
            parts.values().forEach(part -> part.onRemoved(this));
            dropAllTransmitters();
        }
    }

    /** Pushes the slot presence flags into the block state and syncs. */
    protected void syncSlots() {
        if (level == null) return;
        BlockState state = getBlockState();
        for (final PanelSlot slot : PanelSlot.values()) {
            // Only slots whose property exists on this block are written.
            if (state.hasProperty(slot.property())) state = state.setValue(slot.property(), hasPart(slot));
        }
        // Block states are shared instances, so identity shows whether anything changed. Flag 3
        // updates neighbours and sends the change to clients.
        if (state != getBlockState()) level.setBlock(worldPosition, state, 3);
        notifyUpdate();
    }

    @Override
    public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        if (parts.isEmpty()) return false;
        // No goggle tooltip while a screen is open.
        if (com.rallarel.loconautics.client.ClientAccess.hasScreen()) return false;
        // A held lever owns the tooltip.
        if (LeverHoldInteraction.gripped()) return false;
        // Only the looked-at part, or every part when none is looked at.
        final PanelSlot looked = lookedAtSlot();
        final PanelPart lookedPart = looked == null ? null : parts.get(looked);
        if (lookedPart != null) addPartTooltip(looked, lookedPart, tooltip);
        else parts.forEach((slot, part) -> addPartTooltip(slot, part, tooltip));
        return true;
    }

    private void addPartTooltip(final PanelSlot slot, final PanelPart part, final List<Component> tooltip) {
        // The list size before the part adds its lines is the index of the part's first line. The
        // label goes right after it.
        final int title = tooltip.size();
        part.addToGoggleTooltip(this, tooltip);
        final Component label = labels.get(slot);
        // A label or inversion line is only added when the part wrote at least one line itself.
        if (label != null && tooltip.size() > title) {
            tooltip.add(title + 1, Component.literal("    ").append(label));
        }
        // A fact about the panel, not the part.
        if (inverted.contains(slot) && tooltip.size() > title) {
            LoconauticsLang.translate("gui.goggles.panel_inverted").style(ChatFormatting.GOLD)
                    .forGoggles(tooltip, 1);
        }
    }

    /** The slot of this panel under the client's crosshair, or {@code null}. */
    @Nullable
    private PanelSlot lookedAtSlot() {
        // This reads the client's crosshair, so it only gives a slot on the client.
        if (!(com.rallarel.loconautics.client.ClientAccess.hitResult() instanceof BlockHitResult hit)) return null;
        if (!hit.getBlockPos().equals(worldPosition)) return null;
        // Only a PanelHost block can map the hit position to a slot.
        return getBlockState().getBlock() instanceof PanelHost host
            ? host.slotFor(this, worldPosition, getBlockState(), hit.getLocation()) : null;
    }

    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        final CompoundTag slots = new CompoundTag();
        parts.forEach((slot, part) -> {
            final CompoundTag entry = new CompoundTag();
            // The type name is stored with each entry because read resolves the part through
            // PanelPartType.byName.
            entry.putString(TYPE_KEY, part.type().getSerializedName());
            part.write(entry);
            slots.put(slot.getSerializedName(), entry);
        });
        tag.put(PARTS_TAG, slots);
        final CompoundTag links = new CompoundTag();
        // Empty compounds are still written, so read always finds each tag.
        transmitters.forEach((slot, transmitter) -> links.put(slot.getSerializedName(), transmitter.write(registries)));
        tag.put(LINKS_TAG, links);
        final CompoundTag names = new CompoundTag();
        labels.forEach((slot, label) -> names.putString(slot.getSerializedName(), Component.Serializer.toJson(label, registries)));
        tag.put(LABELS_TAG, names);
        final CompoundTag flipped = new CompoundTag();
        inverted.forEach(slot -> flipped.putBoolean(slot.getSerializedName(), true));
        tag.put(INVERTED_TAG, flipped);
        final CompoundTag opened = new CompoundTag();
        glassOpen.forEach(slot -> opened.putBoolean(slot.getSerializedName(), true));
        tag.put(GLASS_TAG, opened);
        // This static constant is declared below, which is fine for a compile-time constant.
        tag.putBoolean(CENTERED_TAG, centered);
    }

    private static final String CENTERED_TAG = "Centered";
    private static final String ORIGIN_TAG = "SchematicOrigin";

    /**
     * Stamps the position this tag was captured at, so a pasted copy can work
     * out how far it moved.
     */
    @Override
    public void writeSafe(final CompoundTag tag, final HolderLookup.Provider registries) {
        write(tag, registries, false);
        // read compares this origin with its own position to find how far a copy moved.
        tag.putLong(ORIGIN_TAG, worldPosition.asLong());
    }

    /**
     * Removes the per-slot tags entirely, or, when a slot of this panel is
     * looked at on the client, trims them down to that slot.
     */
    @Override
    public void removeComponentsFromTag(final CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        // Only on the client is a slot picked. The server always strips the per-slot tags
        // entirely.
        final PanelSlot picked = level != null && level.isClientSide ? lookedAtSlot() : null;
        for (final String key : PICK_TAGS) {
            if (picked == null) { tag.remove(key); continue; }
            // Keep only the picked slot's entry.
            tag.getCompound(key).getAllKeys().removeIf(s -> !s.equals(picked.getSerializedName()));
        }
        // The layout flag is always removed and never carried by a copied tag.
        tag.remove(CENTERED_TAG);
        // A picked part carries no position.
        if (picked != null) { tag.remove("x"); tag.remove("y"); tag.remove("z"); }
        com.rallarel.loconautics.LoconauticsConstants.LOGGER.info("[panelpick] strip clientSide={} picked={} keys={} parts={}",
            level != null && level.isClientSide, picked, tag.getAllKeys(), tag.getCompound(PARTS_TAG));
    }

    /**
     * Applies a tag picked from a single slot onto the part in {@code target}
     * when it is of the same type; anything else is ignored.
     */
    public void applyPicked(final PanelSlot target, final CompoundTag picked, final HolderLookup.Provider registries) {
        final CompoundTag slots = picked.getCompound(PARTS_TAG);
        com.rallarel.loconautics.LoconauticsConstants.LOGGER.info("[panelpick] apply target={} keys={} parts={}",
            target, picked.getAllKeys(), slots);
        // Exactly one slot entry is required. An empty or multi-slot tag is ignored.
        if (slots.getAllKeys().size() != 1) return;
        final String source = slots.getAllKeys().iterator().next();
        final CompoundTag entry = slots.getCompound(source);
        final PanelPart current = parts.get(target);
        final PanelPartType type = PanelPartType.byName(entry.getString(TYPE_KEY));
        com.rallarel.loconautics.LoconauticsConstants.LOGGER.info("[panelpick] types picked={} current={}",
            type, current == null ? null : current.type());
        // Nothing is applied to an empty target or one holding a different type.
        if (current == null || type != current.type()) return;
        final PanelPart part = type.read(entry);
        // If reading fails, the current part stays, but the flags below are still applied.
        if (part != null) replacePart(target, part);
        // A missing entry reads false, so the target ends up not inverted and with its glass
        // closed.
        setInverted(target, picked.getCompound(INVERTED_TAG).getBoolean(source));
        setGlassOpen(target, picked.getCompound(GLASS_TAG).getBoolean(source));
        final CompoundTag names = picked.getCompound(LABELS_TAG);
        if (names.contains(source)) {
            final Component label = Component.Serializer.fromJson(names.getString(source), registries);
            // Without a label in the tag, the target keeps its own label.
            if (label != null) setLabel(target, label);
        }
        final CompoundTag links = picked.getCompound(LINKS_TAG);
        if (links.contains(source)) {
            // The old link is released before the picked one takes its place.
            dropTransmitter(target);
            transmitters.put(target, PanelLinkTransmitter.read(this, links.getCompound(source), registries));
            notifyUpdate();
        }
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Part types before the update, to tell which animations still fit.
        final Map<PanelSlot, PanelPartType> before = new EnumMap<>(PanelSlot.class);
        parts.forEach((slot, part) -> before.put(slot, part.type()));
        centered = tag.getBoolean(CENTERED_TAG);
        parts.clear();
        final CompoundTag slots = tag.getCompound(PARTS_TAG);
        for (final PanelSlot slot : PanelSlot.values()) {
            final String key = slot.getSerializedName();
            if (!slots.contains(key)) continue;
            final CompoundTag entry = slots.getCompound(key);
            final PanelPartType type = PanelPartType.byName(entry.getString(TYPE_KEY));
            // An unknown type name drops that slot's part silently.
            if (type == null) continue;
            final PanelPart part = type.read(entry);
            if (part != null) parts.put(slot, part);
        }
        // Inversion and glass state only stay on parts that still exist.
        inverted.clear();
        final CompoundTag flipped = tag.getCompound(INVERTED_TAG);
        for (final PanelSlot slot : PanelSlot.values()) {
            if (flipped.getBoolean(slot.getSerializedName()) && parts.containsKey(slot)) inverted.add(slot);
        }
        glassOpen.clear();
        final CompoundTag opened = tag.getCompound(GLASS_TAG);
        for (final PanelSlot slot : PanelSlot.values()) {
            if (opened.getBoolean(slot.getSerializedName()) && parts.containsKey(slot)) glassOpen.add(slot);
        }
        // Labels only stay on parts that still exist.
        labels.clear();
        final CompoundTag names = tag.getCompound(LABELS_TAG);
        for (final PanelSlot slot : PanelSlot.values()) {
            final String key = slot.getSerializedName();
            if (names.contains(key) && parts.containsKey(slot)) {
                final Component label = Component.Serializer.fromJson(names.getString(key), registries);
                if (label != null) labels.put(slot, label);
            }
        }
        // A tag captured at another position starts following its copied parts.
        pendingCopies.clear();
        schematicShift = null;
        schematicTicks = 0;
        // Client packets never start following. A tag without an origin never does either.
        if (!clientPacket && tag.contains(ORIGIN_TAG)) {
            // For example, an origin of (10, 64, 10) loaded at (15, 64, 8) gives a shift of (5, 0,
            // -2).
            final BlockPos shift = worldPosition.subtract(BlockPos.of(tag.getLong(ORIGIN_TAG)));
            // A zero shift means a load in place, so there is nothing to follow.
            if (!shift.equals(BlockPos.ZERO)) {
                schematicShift = shift;
                // The parts are snapshotted as loaded. followCopiedParts compares against these
                // with equals.
                pendingCopies.putAll(parts);
            }
        }
        // Existing links are released before the stored ones are read back.
        dropAllTransmitters();
        final CompoundTag links = tag.getCompound(LINKS_TAG);
        for (final PanelSlot slot : PanelSlot.values()) {
            final String key = slot.getSerializedName();
            if (links.contains(key)) transmitters.put(slot, PanelLinkTransmitter.read(this, links.getCompound(key), registries));
        }
        // A slot whose part type changed or vanished gets fresh animations.
        for (final PanelSlot slot : PanelSlot.values()) {
            final PanelPart now = parts.get(slot);
            // The same part type keeps its animation, so a sync does not restart the motion.
            if (now == null || before.get(slot) != now.type()) {
                animations.remove(slot);
                bulbs.remove(slot);
            }
        }
        // Diagnostic: logs every load.
        com.rallarel.loconautics.LoconauticsConstants.LOGGER.info("[panelcopy] read pos={} clientPacket={} level={} clientSide={} parts={} state={}",
            worldPosition, clientPacket, level != null, level != null && level.isClientSide, parts.keySet(), getBlockState());
        // A server-side load pushes the new state to clients.
        if (!clientPacket && level != null && !level.isClientSide) notifyUpdate();
        // Diagnostic: a server-side load that ended with no parts.
        if (!clientPacket && level != null && !level.isClientSide && parts.isEmpty()) {
            com.rallarel.loconautics.LoconauticsConstants.LOGGER.info("[panelcopy] empty server read keys={}", tag.getAllKeys(),
                new Throwable());
        }
    }
}
