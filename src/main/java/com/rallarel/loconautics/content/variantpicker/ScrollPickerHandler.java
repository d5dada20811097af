package com.rallarel.loconautics.content.variantpicker;

import com.rallarel.loconautics.client.scrollmenu.ScrollMenu;
import com.rallarel.loconautics.client.scrollmenu.ScrollMenuHandler;
import com.rallarel.loconautics.content.casingpicker.BogeyItem;
import com.rallarel.loconautics.content.casingpicker.CasingPickerClient;
import com.rallarel.loconautics.content.conductorshat.ConductorsGoggles;
import com.rallarel.loconautics.content.conductorshat.ConductorsGogglesItem;
import com.rallarel.loconautics.content.conductorshat.ConductorsHatItem;
import com.rallarel.loconautics.content.conductorshat.ConductorsHats;
import com.rallarel.loconautics.foundation.ColorOrder;
import com.rallarel.loconautics.network.packets.variantpicker.BlockVariantApplyPacket;
import com.rallarel.loconautics.network.packets.variantpicker.HatColorApplyPacket;
import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.AllBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/**
 * Handles the variant-picker key. A held conductor's hat or goggles opens a
 * {@link ScrollMenu} of its colours; a held block of a {@link BlockVariantRegistry}
 * family opens a {@link ScrollMenu} of its variants. The pick is applied over the
 * network.
 *
 * <p>While the key is held, {@link #tryOpenFull()} swaps the wheel for the full
 * {@link BlockVariantPickerScreen} when the block's family has colour choices.
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollPickerHandler {

    /** The variant-picker key, left Alt by default. */
    public static final KeyMapping OPEN_KEY =
            new KeyMapping("key.loconautics.variant_picker", KeyConflictContext.IN_GAME,
                    InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT,
                    "key.categories.loconautics");

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private ScrollPickerHandler() {}

    /** Opens the scroll wheel for the held hat, goggles or family block; false when nothing opened. */
    public static boolean tryOpen() {
        // Only one wheel at a time: pressing the key again while a wheel is open opens nothing.
        if (ScrollMenuHandler.isOpen()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;

        // Hats and goggles are checked before the block lookup, so they always get the colour
        // wheel.
        if (mc.player.getMainHandItem().getItem() instanceof ConductorsHatItem hat)
            return openColors(hat.getColor(), color -> ConductorsHats.HATS.get(color).get());
        if (mc.player.getMainHandItem().getItem() instanceof ConductorsGogglesItem goggles)
            return openColors(goggles.getColor(), color -> ConductorsGoggles.GOGGLES.get(color).get());

        // Block.byItem gives air for items that are not blocks.
        Block held = Block.byItem(mc.player.getMainHandItem().getItem());
        BlockVariantRegistry.Location loc = BlockVariantRegistry.locate(held);
        if (loc == null) return false;
        List<BlockVariantRegistry.VariantType> types = BlockVariantRegistry.family(loc.family());
        List<Block> blocks = new ArrayList<>();
        int selected = choices(loc, types, blocks);
        // A single choice leaves nothing to pick, so no wheel opens.
        if (blocks.size() < 2) return false;
        return openBlocks(blocks, selected, types);
    }

    /**
     * The key hint for the given item:
     * <ul>
     *   <li>Bogeys and railway casings show the casing picker key.</li>
     *   <li>Hats and goggles show the variant picker key.</li>
     *   <li>A family block with at least two choices shows the variant picker key,
     *       or a right-click hint while the key is held and the family has colour
     *       choices.</li>
     * </ul>
     * Returns null for anything else.
     */
    public static Component pickerHint(ItemStack stack) {
        Item item = stack.getItem();
        if (item instanceof BogeyItem || AllBlocks.RAILWAY_CASING.isIn(stack))
            return CasingPickerClient.OPEN_KEY.getTranslatedKeyMessage();
        if (item instanceof ConductorsHatItem || item instanceof ConductorsGogglesItem)
            return OPEN_KEY.getTranslatedKeyMessage();
        BlockVariantRegistry.Location loc = BlockVariantRegistry.locate(Block.byItem(item));
        if (loc == null) return null;
        List<Block> blocks = new ArrayList<>();
        choices(loc, BlockVariantRegistry.family(loc.family()), blocks);
        if (blocks.size() < 2) return null;                       // no styles to pick
        if (!BlockVariantRegistry.hasColorChoice(loc.family()))
            return OPEN_KEY.getTranslatedKeyMessage();            // flat wheel
        // Key already held: point to the right-click action.
        long win = Minecraft.getInstance().getWindow().getWindow();
        // Reads the bound key's physical state straight from the window rather than the mapping's
        // press state.
        if (InputConstants.isKeyDown(win, OPEN_KEY.getKey().getValue()))
            return Component.translatable("gui.loconautics.variant_picker.right_click");
        return OPEN_KEY.getTranslatedKeyMessage();
    }

    /**
     * Fills {@code blocks} with the wheel entries for the held block: the colours
     * of its own type (with its material when wrapped), or, if that gives fewer
     * than two, every type of the family at the held colour (slots may be null).
     * Returns the selected slot index.
     */
    private static int choices(BlockVariantRegistry.Location loc,
                               List<BlockVariantRegistry.VariantType> types, List<Block> blocks) {
        // loc.type() indexes into the family's type list, and loc.color() is a palette slot below
        // COLOR_COUNT.
        BlockVariantRegistry.VariantType current = types.get(loc.type());
        // Keeps the raw colour slot only if the held colour yields no block; otherwise it is
        // replaced below.
        int selected = loc.color();
        for (int color = 0; color < BlockVariantRegistry.COLOR_COUNT; color++) {
            Block b = blockAt(current, color, loc.material());
            if (b == null) continue;
            // The selection is a position in the compacted list, not a colour slot. For example,
            // if colours 0, 3 and 5 have blocks and 5 is held, the selection is 2.
            if (color == loc.color()) selected = blocks.size();
            blocks.add(b);
        }
        if (blocks.size() >= 2) return selected; // enough colour choices

        // Too few colours: offer the family's types at the held colour instead.
        blocks.clear();
        // Null slots are kept so that list index equals type index. openBlocks relies on this to
        // name empty slots by type, and returning loc.type() selects the held type.
        for (BlockVariantRegistry.VariantType type : types) blocks.add(blockAt(type, loc.color(), loc.material()));
        return loc.type();
    }

    /**
     * Builds one wheel entry per slot. The wheel index passed back on pick is the index into
     * blocks.
     */
    private static boolean openBlocks(List<Block> blocks, int selected,
                                      List<BlockVariantRegistry.VariantType> types) {
        List<ScrollMenu.Entry> entries = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            Block b = blocks.get(i);
            // Fall back to the type name if the wheel holds an empty slot.
            Component name = b != null ? b.getName()
                    : Component.translatable(types.get(i).translationKey());
            entries.add(new ScrollMenu.Entry(b != null ? new ItemStack(b) : ItemStack.EMPTY, name));
        }
        ScrollMenu menu = new ScrollMenu(entries, selected, idx -> {
            Block chosen = blocks.get(idx);
            // An empty slot has no block to apply.
            if (chosen != null)
                CatnipServices.NETWORK.sendToServer(new BlockVariantApplyPacket(InteractionHand.MAIN_HAND,
                        BuiltInRegistries.BLOCK.getKey(chosen)));
        }, false, OPEN_KEY.getKey().getValue());
        return ScrollMenuHandler.open(menu);
    }

    /**
     * Opens the full picker screen in place of the scroll wheel, only while no
     * screen is open, the picker key is held and the held block's family has
     * colour choices.
     */
    public static boolean tryOpenFull() {
        Minecraft mc = Minecraft.getInstance();
        // Refuses while any screen is open, including this picker screen itself.
        if (mc.screen != null || mc.player == null) return false;
        long win = mc.getWindow().getWindow();
        if (!InputConstants.isKeyDown(win, OPEN_KEY.getKey().getValue())) return false;

        Block held = Block.byItem(mc.player.getMainHandItem().getItem());
        BlockVariantRegistry.Location loc = BlockVariantRegistry.locate(held);
        if (loc == null || !BlockVariantRegistry.hasColorChoice(loc.family())) return false;

        // Closes the wheel the same key opened before switching to the full screen.
        ScrollMenuHandler.forceClose();
        mc.setScreen(new BlockVariantPickerScreen(held, InteractionHand.MAIN_HAND, loc));
        return true;
    }

    /**
     * Lists every ColorOrder colour in order. ColorOrder.indexOf picks the start entry, and
     * ColorOrder.at maps the picked index back to a colour, so both rely on the same ordering.
     */
    private static boolean openColors(DyeColor current, Function<DyeColor, Item> itemFor) {
        List<ScrollMenu.Entry> entries = new ArrayList<>();
        for (DyeColor color : ColorOrder.ORDER) {
            Item item = itemFor.apply(color);
            entries.add(new ScrollMenu.Entry(new ItemStack(item), item.getDescription()));
        }
        ScrollMenu menu = new ScrollMenu(entries, ColorOrder.indexOf(current),
                idx -> CatnipServices.NETWORK.sendToServer(
                        new HatColorApplyPacket(InteractionHand.MAIN_HAND, ColorOrder.at(idx).getId())),
                false, OPEN_KEY.getKey().getValue());
        return ScrollMenuHandler.open(menu);
    }

    /** The block at a colour slot: the wrapped block for the material when one exists, else the plain one. */
    private static Block blockAt(BlockVariantRegistry.VariantType type, int color, int material) {
        // A negative material means the block is not wrapped. A colour with no wrapped block for
        // the material falls back to the plain block.
        if (material >= 0) {
            Block wrapped = type.wrappedAt(color, material);
            if (wrapped != null) return wrapped;
        }
        return type.at(color);
    }
}
