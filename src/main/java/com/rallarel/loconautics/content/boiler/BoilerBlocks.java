/*
 * Registers the boiler group's blocks, block items and block-entity types through deferred
 * registers, and exposes lookup and iteration helpers over them. Fireboxes and boiler bodies form
 * a grid of five paneling kinds by colour. Dye colours are keyed [kind][color] and extra string
 * colours [color][kind], and both are built by nested loops in static initializers. Static fields
 * initialize in textual order, so each item map is created after the block map its suppliers read,
 * whatever the position of the helper methods. The firebox and body block-entity types list every
 * block of their grid, and these lists are collected only when the type's supplier runs at
 * registration.
 */
package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.content.boiler.barrel.BarrelConnectorBlock;
import com.rallarel.loconautics.content.boiler.barrel.BarrelConnectorBlockEntity;
import com.rallarel.loconautics.content.boiler.barrel.BoilerBarrelBlockEntity;
import com.rallarel.loconautics.content.boiler.barrel.DyedBoilerBarrelBlock;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyBlock;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyBlockEntity;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyItem;
import com.rallarel.loconautics.content.boiler.firebox.DyedFireboxBlock;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import com.rallarel.loconautics.content.boiler.firebox.FireboxStockerBlock;
import com.rallarel.loconautics.content.boiler.firebox.FireboxStockerBlockEntity;
import com.rallarel.loconautics.content.boiler.safetyvalve.SmartSafetyValveBlock;
import com.rallarel.loconautics.content.boiler.safetyvalve.SmartSafetyValveBlockEntity;
import com.rallarel.loconautics.content.boiler.steamtakeoff.SteamTakeoffBlock;
import com.rallarel.loconautics.content.boiler.steamtakeoff.SteamTakeoffBlockEntity;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonBlockItem;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlock;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockEntity;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockItem;
import com.rallarel.loconautics.content.controls.panellever.LeverBlockItem;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchBlockItem;
import com.rallarel.loconautics.content.controls.panelvalve.ValveBlockItem;
import com.rallarel.loconautics.foundation.ColorOrder;
import com.rallarel.loconautics.foundation.LoconauticsBlockProperties;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Boiler-group blocks, items and block entities: dyed fireboxes and boiler
 * bodies, the pipe connector, steam takeoff, boiler bogey, safety valve,
 * firebox stocker and the locomotive gauge panel pieces.
 */
public final class BoilerBlocks {

    /**
     * Every *_BE holder below is added to this register during class initialization, and none of
     * them binds until register(IEventBus) attaches it to the mod bus.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "loconautics");


    /** Stone-like base properties; drops require the correct tool. */
    private static BlockBehaviour.Properties stoneish() {
        // strength(3.5f) sets both hardness and blast resistance to 3.5.
        // requiresCorrectToolForDrops means breaking the block with the wrong tool yields no drop.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.STONE)
                .strength(3.5f).sound(SoundType.STONE).requiresCorrectToolForDrops();
    }

    /** Boiler body properties: metallic, non-occluding. */
    private static BlockBehaviour.Properties barrel() {
        // Called only from inside block suppliers (bodies and the pipe connector), so it runs at
        // registration time rather than during class initialization.
        return LoconauticsBlockProperties.metallic().noOcclusion();
    }


    /** Dye-red body: the firebox default (as {@link #FIREBOX}) and the creative tab. */
    public static final DyeColor BODY_TAB_COLOR = DyeColor.RED;

    /** Paneling kind shown in the creative tab. */
    public static final String BODY_TAB_KIND = "ribbed";

    /** The 5 paneling kinds. */
    public static final List<String> BODY_KINDS =
            List.of("ribbed", "paneled", "plated", "framed", "slatted");

    /** The dye colors, in {@link ColorOrder#ORDER} order. */
    public static final List<DyeColor> BODY_COLORS = ColorOrder.ORDER;


    /** Dyed fireboxes: [kind][color]. Same registration skeleton as
     *  {@link #DYED_BODIES}. */
    public static final Map<String, Map<DyeColor, DeferredHolder<Block, DyedFireboxBlock>>> DYED_FIREBOXES =
            registerDyedFireboxes();
    /**
     * Declared after DYED_FIREBOXES, so that map is already assigned when this initializer runs.
     * Each item is registered under the same name as its block, and its supplier looks the block
     * up through that map when the item registry fires.
     */
    public static final Map<String, Map<DyeColor, DeferredHolder<Item, BlockItem>>> DYED_FIREBOX_ITEMS =
            registerDyedFireboxItems();
    /** Extra-color fireboxes: [color][kind]. */
    public static final Map<String, Map<String, DeferredHolder<Block, DyedFireboxBlock>>> EXTRA_FIREBOXES =
            registerExtraFireboxes();
    /**
     * Same [color][kind] shape as EXTRA_FIREBOXES, which is assigned one field earlier; each
     * supplier resolves its block through that map at item registration.
     */
    public static final Map<String, Map<String, DeferredHolder<Item, BlockItem>>> EXTRA_FIREBOX_ITEMS =
            registerExtraFireboxItems();
    /** The default firebox (dye-red ribbed). The FIREBOX_BE blocks are every
     *  dyed + extra-color firebox. */
    public static final DeferredHolder<Block, DyedFireboxBlock> FIREBOX =
            DYED_FIREBOXES.get("ribbed").get(BODY_TAB_COLOR);
    /**
     * Both this and FIREBOX read the red ribbed entry of the dyed maps, so they are the very
     * holder objects those maps contain. The lookup only yields a holder if "ribbed" is in
     * BODY_KINDS and BODY_TAB_COLOR is in ColorOrder.ORDER; otherwise Map.get returns null.
     */
    public static final DeferredHolder<Item, BlockItem> FIREBOX_ITEM =
            DYED_FIREBOX_ITEMS.get("ribbed").get(BODY_TAB_COLOR);
    /**
     * fireboxBlocks() is called inside the supplier, so the block list is gathered only when
     * block-entity types register, after every firebox holder has been bound. Calling it during
     * class initialization would read holders before binding. build(null) passes no data-fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FireboxBlockEntity>> FIREBOX_BE =
            BLOCK_ENTITIES.register("firebox", () -> BlockEntityType.Builder
                    .of(BoilerBlocks::createFireboxBE, fireboxBlocks()).build(null));

    /** "yellow"/"ribbed" -> "yellow_ribbed_firebox". */
    public static String fireboxName(String color, String kind) {
        // The dyed loops pass getSerializedName() and the extra loops pass the raw colour string,
        // so an extra colour spelled like a dye's serialized name would produce the same registry
        // name twice.
        return color + "_" + kind + "_firebox";
    }

    /** Firebox look: stone-like base, dark metal sound, and light level 13
     *  while lit. */
    private static BlockBehaviour.Properties firebox() {
        // sound(NETHERITE_BLOCK) replaces the STONE sound set by stoneish, because the later
        // builder call wins. The light function reads LIT from each state, so every block built
        // with these properties must declare LIT, or getValue throws. A lit firebox emits 13 and
        // an unlit one 0.
        return stoneish()
                .sound(SoundType.NETHERITE_BLOCK)
                .lightLevel(state -> state.getValue(BlockStateProperties.LIT)
                        ? 13 : 0);
    }

    /**
     * Returns null when kind is not one of BODY_KINDS or color is not in BODY_COLORS, otherwise
     * the bound block. Example: ("ribbed", BODY_TAB_COLOR) gives the same block as FIREBOX.get().
     * Because it calls get(), it must run after block registration, and callers must handle null.
     */
    public static Block dyedFirebox(String kind, DyeColor color) {
        var byColor = DYED_FIREBOXES.get(kind);
        return byColor == null || !byColor.containsKey(color) ? null : byColor.get(color).get();
    }

    /** Every firebox item (dyes + extra colors). */
    public static List<Item> fireboxItems() {
        // Builds a new list on each call, in map order. The dyed items come first, all colours of
        // one kind together, then the extra items colour by colour. This order differs from the
        // colour-first order of forEachFireboxItem.
        List<Item> items = new java.util.ArrayList<>();
        DYED_FIREBOX_ITEMS.values().forEach(byColor ->
                byColor.values().forEach(holder -> items.add(holder.get())));
        EXTRA_FIREBOX_ITEMS.values().forEach(byKind ->
                byKind.values().forEach(holder -> items.add(holder.get())));
        return items;
    }

    /** Visits every firebox BlockItem in creative-tab order (dyes then extra
     *  colors) with a flag whether it is the dye-red default
     *  ({@link #BODY_TAB_COLOR} + {@link #BODY_TAB_KIND}). */
    public static void forEachFireboxItem(java.util.function.BiConsumer<Item, Boolean> out) {
        // Colours are the outer loop and kinds the inner, so the tab shows all five paneling kinds
        // of one colour before the next colour. Because the dyed map is keyed kind-first, the
        // lookup is swapped to get(kind).get(color). Every lookup finds a holder, since
        // BODY_COLORS is ColorOrder.ORDER itself. Example: the first five calls pass the first
        // ORDER colour with ribbed, paneled, plated, framed and slatted.
        for (DyeColor color : ColorOrder.ORDER) {
            for (String kind : BODY_KINDS) {
                // The flag is true for exactly one item, the red ribbed firebox, provided
                // BODY_TAB_COLOR appears in ORDER. DyeColor is an enum, so == compares the
                // constants correctly.
                out.accept(DYED_FIREBOX_ITEMS.get(kind).get(color).get(),
                        color == BODY_TAB_COLOR && kind.equals(BODY_TAB_KIND));
            }
        }
        // Extra colours never get the default flag. Here the map is colour-first, so the lookup
        // order matches the loop order.
        for (String color : ColorOrder.EXTRA) {
            for (String kind : BODY_KINDS) {
                out.accept(EXTRA_FIREBOX_ITEMS.get(color).get(kind).get(), false);
            }
        }
    }

    /**
     * Collects the dyed blocks kind by kind, then the extra blocks colour by colour. The order is
     * irrelevant to the block-entity type; what matters is that every firebox is included, because
     * the type accepts only the blocks passed to its builder.
     */
    private static Block[] fireboxBlocks() {
        java.util.List<Block> blocks = new java.util.ArrayList<>();
        DYED_FIREBOXES.values().forEach(byColor ->
                byColor.values().forEach(holder -> blocks.add(holder.get())));
        EXTRA_FIREBOXES.values().forEach(byKind ->
                byKind.values().forEach(holder -> blocks.add(holder.get())));
        return blocks.toArray(Block[]::new);
    }

    /**
     * The nested LinkedHashMaps keep BODY_KINDS and BODY_COLORS order, and both the inner and
     * outer maps are wrapped unmodifiable so callers cannot add or replace holders. It registers
     * five blocks per entry of BODY_COLORS.
     */
    private static Map<String, Map<DyeColor, DeferredHolder<Block, DyedFireboxBlock>>> registerDyedFireboxes() {
        Map<String, Map<DyeColor, DeferredHolder<Block, DyedFireboxBlock>>> all = new java.util.LinkedHashMap<>();
        for (String kind : BODY_KINDS) {
            Map<DyeColor, DeferredHolder<Block, DyedFireboxBlock>> byColor = new java.util.LinkedHashMap<>();
            for (DyeColor color : BODY_COLORS) {
                // kind and color are captured per iteration, so each block's supplier builds it
                // with its own pair. firebox() is evaluated separately for each block when the
                // supplier runs.
                byColor.put(color, LoconauticsRegistries.BLOCKS.register(fireboxName(color.getSerializedName(), kind),
                        () -> new DyedFireboxBlock(firebox(), kind, color)));
            }
            all.put(kind, Collections.unmodifiableMap(byColor));
        }
        return Collections.unmodifiableMap(all);
    }

    private static Map<String, Map<DyeColor, DeferredHolder<Item, BlockItem>>> registerDyedFireboxItems() {
        Map<String, Map<DyeColor, DeferredHolder<Item, BlockItem>>> all = new java.util.LinkedHashMap<>();
        for (String kind : BODY_KINDS) {
            Map<DyeColor, DeferredHolder<Item, BlockItem>> byColor = new java.util.LinkedHashMap<>();
            for (DyeColor color : BODY_COLORS) {
                // Uses the same name as the block registered in the same loop position, so block
                // and item share an id. The block is looked up through DYED_FIREBOXES when the
                // item registers, rather than a holder being captured here.
                byColor.put(color, LoconauticsRegistries.ITEMS.register(fireboxName(color.getSerializedName(), kind),
                        () -> new BlockItem(DYED_FIREBOXES.get(kind).get(color).get(),
                                new Item.Properties().stacksTo(64))));
            }
            all.put(kind, Collections.unmodifiableMap(byColor));
        }
        return Collections.unmodifiableMap(all);
    }

    /**
     * Keyed [color][kind], the reverse of the dyed map, so extra colours are the outer loop. It
     * registers five fireboxes for each entry of ColorOrder.EXTRA.
     */
    private static Map<String, Map<String, DeferredHolder<Block, DyedFireboxBlock>>> registerExtraFireboxes() {
        Map<String, Map<String, DeferredHolder<Block, DyedFireboxBlock>>> all = new java.util.LinkedHashMap<>();
        for (String color : ColorOrder.EXTRA) {
            Map<String, DeferredHolder<Block, DyedFireboxBlock>> byKind = new java.util.LinkedHashMap<>();
            for (String kind : BODY_KINDS) {
                byKind.put(kind, LoconauticsRegistries.BLOCKS.register(fireboxName(color, kind),
                        () -> new DyedFireboxBlock(firebox(), kind, color)));
            }
            all.put(color, Collections.unmodifiableMap(byKind));
        }
        return Collections.unmodifiableMap(all);
    }

    private static Map<String, Map<String, DeferredHolder<Item, BlockItem>>> registerExtraFireboxItems() {
        Map<String, Map<String, DeferredHolder<Item, BlockItem>>> all = new java.util.LinkedHashMap<>();
        for (String color : ColorOrder.EXTRA) {
            Map<String, DeferredHolder<Item, BlockItem>> byKind = new java.util.LinkedHashMap<>();
            for (String kind : BODY_KINDS) {
                // The supplier resolves its block colour-first to match the EXTRA_FIREBOXES
                // layout; the item id equals the block id.
                byKind.put(kind, LoconauticsRegistries.ITEMS.register(fireboxName(color, kind),
                        () -> new BlockItem(EXTRA_FIREBOXES.get(color).get(kind).get(),
                                new Item.Properties().stacksTo(64))));
            }
            all.put(color, Collections.unmodifiableMap(byKind));
        }
        return Collections.unmodifiableMap(all);
    }

    /** Every dyed + extra-color body - the BOILER_BARREL_BE block list. */
    private static Block[] barrelBlocks() {
        // Runs only from BOILER_BARREL_BE's supplier. The four body maps are declared later in the
        // source than this method but are assigned before BOILER_BARREL_BE, and that supplier runs
        // only once block registration has bound every body holder.
        java.util.List<Block> blocks = new java.util.ArrayList<>();
        DYED_BODIES.values().forEach(byColor ->
                byColor.values().forEach(holder -> blocks.add(holder.get())));
        EXTRA_BODIES.values().forEach(byKind ->
                byKind.values().forEach(holder -> blocks.add(holder.get())));
        return blocks.toArray(Block[]::new);
    }

    /** "green"/"ribbed" -> "green_ribbed_boiler_body". */
    public static String extraName(String color, String kind) {
        // Same name form as bodyName but for string colours. An extra colour spelled like a dye's
        // serialized name would collide with a dyed body's id.
        return color + "_" + kind + "_boiler_body";
    }

    /** All paneling kinds for each extra color: [color][kind]. */
    private static Map<String, Map<String, DeferredHolder<Block, DyedBoilerBarrelBlock>>> registerExtraBodies() {
        // Mirrors registerExtraFireboxes, but uses DyedBoilerBarrelBlock and barrel() properties.
        // For the same colour and kind, a body and a firebox therefore differ in name suffix,
        // block class and properties.
        Map<String, Map<String, DeferredHolder<Block, DyedBoilerBarrelBlock>>> all = new java.util.LinkedHashMap<>();
        for (String color : ColorOrder.EXTRA) {
            Map<String, DeferredHolder<Block, DyedBoilerBarrelBlock>> byKind = new java.util.LinkedHashMap<>();
            for (String kind : BODY_KINDS) {
                byKind.put(kind, LoconauticsRegistries.BLOCKS.register(extraName(color, kind),
                        () -> new DyedBoilerBarrelBlock(barrel(), kind, color)));
            }
            all.put(color, Collections.unmodifiableMap(byKind));
        }
        return Collections.unmodifiableMap(all);
    }

    private static Map<String, Map<String, DeferredHolder<Item, BlockItem>>> registerExtraBodyItems() {
        Map<String, Map<String, DeferredHolder<Item, BlockItem>>> all = new java.util.LinkedHashMap<>();
        for (String color : ColorOrder.EXTRA) {
            Map<String, DeferredHolder<Item, BlockItem>> byKind = new java.util.LinkedHashMap<>();
            for (String kind : BODY_KINDS) {
                // Reads EXTRA_BODIES when the supplier runs; that field is assigned before
                // EXTRA_BODY_ITEMS in field order.
                byKind.put(kind, LoconauticsRegistries.ITEMS.register(extraName(color, kind),
                        () -> new BlockItem(EXTRA_BODIES.get(color).get(kind).get(),
                                new Item.Properties().stacksTo(64))));
            }
            all.put(color, Collections.unmodifiableMap(byKind));
        }
        return Collections.unmodifiableMap(all);
    }

    /** Every dyed + extra-color body item. */
    public static List<Item> dyedBodyItems() {
        // Same ordering rules as fireboxItems: dyed items kind by kind, then extra items colour by
        // colour, in a new list on each call.
        List<Item> items = new java.util.ArrayList<>();
        DYED_BODY_ITEMS.values().forEach(byColor ->
                byColor.values().forEach(holder -> items.add(holder.get())));
        EXTRA_BODY_ITEMS.values().forEach(byKind ->
                byKind.values().forEach(holder -> items.add(holder.get())));
        return items;
    }

    /** Visits every body BlockItem in creative-tab order (dyes then extra
     *  colors) with a flag whether it is the default
     *  ({@link #BODY_TAB_COLOR} + {@link #BODY_TAB_KIND}). */
    public static void forEachBodyItem(java.util.function.BiConsumer<Item, Boolean> out) {
        // Same colour-first order and single default flag as forEachFireboxItem, but it reads the
        // body item maps, so the tab lists bodies in the same grid order as fireboxes.
        for (DyeColor color : ColorOrder.ORDER) {
            for (String kind : BODY_KINDS) {
                out.accept(DYED_BODY_ITEMS.get(kind).get(color).get(),
                        color == BODY_TAB_COLOR && kind.equals(BODY_TAB_KIND));
            }
        }
        for (String color : ColorOrder.EXTRA) {
            for (String kind : BODY_KINDS) {
                out.accept(EXTRA_BODY_ITEMS.get(color).get(kind).get(), false);
            }
        }
    }

    /** "yellow"/"ribbed" -> "yellow_ribbed_boiler_body". */
    public static String bodyName(DyeColor color, String kind) {
        // Gives the ids of both the block and the item for each dyed body. It uses the dye's
        // serialized name, the same string that the dyed firebox loops pass to fireboxName.
        return color.getSerializedName() + "_" + kind + "_boiler_body";
    }

    /**
     * Same null rules as dyedFirebox: an unknown kind or a colour outside BODY_COLORS gives null,
     * and it calls get(), so it must run after block registration.
     */
    public static Block dyedBody(String kind, DyeColor color) {
        var byColor = DYED_BODIES.get(kind);
        return byColor == null || !byColor.containsKey(color) ? null : byColor.get(color).get();
    }

    /** Dyed boiler bodies, [kind][color]. */
    public static final Map<String, Map<DyeColor, DeferredHolder<Block, DyedBoilerBarrelBlock>>> DYED_BODIES =
            registerDyedBodies();

    /**
     * Assigned after DYED_BODIES, whose map its item suppliers read. This whole body section
     * initializes after every firebox field, because field order, not method position, sets
     * initialization order.
     */
    public static final Map<String, Map<DyeColor, DeferredHolder<Item, BlockItem>>> DYED_BODY_ITEMS =
            registerDyedBodyItems();

    /** Extra-color boiler bodies, [color][kind]. */
    public static final Map<String, Map<String, DeferredHolder<Block, DyedBoilerBarrelBlock>>> EXTRA_BODIES =
            registerExtraBodies();

    /**
     * Assigned after EXTRA_BODIES, which its suppliers read when items register.
     */
    public static final Map<String, Map<String, DeferredHolder<Item, BlockItem>>> EXTRA_BODY_ITEMS =
            registerExtraBodyItems();

    /**
     * Reads BODY_KINDS and BODY_COLORS, which are assigned near the top of the class, long before
     * DYED_BODIES runs this method.
     */
    private static Map<String, Map<DyeColor, DeferredHolder<Block, DyedBoilerBarrelBlock>>> registerDyedBodies() {
        Map<String, Map<DyeColor, DeferredHolder<Block, DyedBoilerBarrelBlock>>> all = new java.util.LinkedHashMap<>();
        for (String kind : BODY_KINDS) {
            Map<DyeColor, DeferredHolder<Block, DyedBoilerBarrelBlock>> byColor = new java.util.LinkedHashMap<>();
            for (DyeColor color : BODY_COLORS) {
                byColor.put(color, LoconauticsRegistries.BLOCKS.register(bodyName(color, kind),
                        () -> new DyedBoilerBarrelBlock(barrel(), kind, color)));
            }
            all.put(kind, Collections.unmodifiableMap(byColor));
        }
        return Collections.unmodifiableMap(all);
    }

    private static Map<String, Map<DyeColor, DeferredHolder<Item, BlockItem>>> registerDyedBodyItems() {
        Map<String, Map<DyeColor, DeferredHolder<Item, BlockItem>>> all = new java.util.LinkedHashMap<>();
        for (String kind : BODY_KINDS) {
            Map<DyeColor, DeferredHolder<Item, BlockItem>> byColor = new java.util.LinkedHashMap<>();
            for (DyeColor color : BODY_COLORS) {
                // The item shares its block's id and looks the block up through DYED_BODIES at
                // item registration.
                byColor.put(color, LoconauticsRegistries.ITEMS.register(bodyName(color, kind),
                        () -> new BlockItem(DYED_BODIES.get(kind).get(color).get(),
                                new Item.Properties().stacksTo(64))));
            }
            all.put(kind, Collections.unmodifiableMap(byColor));
        }
        return Collections.unmodifiableMap(all);
    }

    /** The one block entity type shared by every dyed and extra-color boiler body. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BoilerBarrelBlockEntity>> BOILER_BARREL_BE =
            BLOCK_ENTITIES.register("boiler_barrel", () -> BlockEntityType.Builder
                    .of(BoilerBlocks::createBoilerBarrelBE, barrelBlocks()).build(null));
    /**
     * Reads BOILER_BARREL_BE only when an entity is created, which happens after the type is
     * registered. The builder receives this as a method reference, so nothing is read while the
     * type itself is being built.
     */
    static BoilerBarrelBlockEntity createBoilerBarrelBE(BlockPos pos, BlockState state) {
        return new BoilerBarrelBlockEntity(BOILER_BARREL_BE.get(), pos, state);
    }

    /** See {@link BarrelConnectorBlock}. */
    public static final DeferredHolder<Block, BarrelConnectorBlock> BARREL_PIPE_CONNECTOR =
            LoconauticsRegistries.BLOCKS.register("barrel_pipe_connector",
                    () -> new BarrelConnectorBlock(barrel()));

    /**
     * BARREL_PIPE_CONNECTOR.get() runs inside the supplier, after the connector block has been
     * registered. The factory, createBarrelConnectorBE, sits near the end of the class.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BarrelConnectorBlockEntity>> BARREL_PIPE_CONNECTOR_BE =
            BLOCK_ENTITIES.register("barrel_pipe_connector", () -> BlockEntityType.Builder
                    .of(BoilerBlocks::createBarrelConnectorBE, BARREL_PIPE_CONNECTOR.get()).build(null));


    /**
     * This and the single blocks below follow one pattern: a block holder, an item holder whose
     * supplier reads that block, and a block-entity type whose supplier lists only that block.
     */
    public static final DeferredHolder<Block, SteamTakeoffBlock> STEAM_TAKEOFF =
            LoconauticsRegistries.BLOCKS.register("steam_takeoff", () -> new SteamTakeoffBlock(
                    LoconauticsBlockProperties.metallic().noOcclusion()));

    public static final DeferredHolder<Item, BlockItem> STEAM_TAKEOFF_ITEM =
            LoconauticsRegistries.ITEMS.register("steam_takeoff", () -> new BlockItem(
                    STEAM_TAKEOFF.get(), new Item.Properties().stacksTo(64)));

    /**
     * The type accepts only the steam takeoff block, and createSteamTakeoffBE builds each entity
     * with this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SteamTakeoffBlockEntity>> STEAM_TAKEOFF_BE =
            BLOCK_ENTITIES.register("steam_takeoff", () -> BlockEntityType.Builder
                    .of(BoilerBlocks::createSteamTakeoffBE, STEAM_TAKEOFF.get()).build(null));

    static SteamTakeoffBlockEntity createSteamTakeoffBE(BlockPos pos, BlockState state) {
        return new SteamTakeoffBlockEntity(STEAM_TAKEOFF_BE.get(), pos, state);
    }


    public static final DeferredHolder<Block, BoilerBogeyBlock> BOILER_BOGEY =
            LoconauticsRegistries.BLOCKS.register("boiler_bogey", () -> new BoilerBogeyBlock(
                    LoconauticsBlockProperties.metallic().noOcclusion()));

    /**
     * Placed through BoilerBogeyItem rather than a plain BlockItem, under the same id as the
     * block.
     */
    public static final DeferredHolder<Item, BoilerBogeyItem> BOILER_BOGEY_ITEM =
            LoconauticsRegistries.ITEMS.register("boiler_bogey", () -> new BoilerBogeyItem(
                    BOILER_BOGEY.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BoilerBogeyBlockEntity>> BOILER_BOGEY_BE =
            BLOCK_ENTITIES.register("boiler_bogey", () -> BlockEntityType.Builder
                    .of(BoilerBlocks::createBoilerBogeyBE, BOILER_BOGEY.get()).build(null));

    static BoilerBogeyBlockEntity createBoilerBogeyBE(BlockPos pos, BlockState state) {
        return new BoilerBogeyBlockEntity(BOILER_BOGEY_BE.get(), pos, state);
    }


    public static final DeferredHolder<Block, SmartSafetyValveBlock> SMART_SAFETY_VALVE =
            LoconauticsRegistries.BLOCKS.register("smart_safety_valve", () -> new SmartSafetyValveBlock(
                    LoconauticsBlockProperties.metallic().noOcclusion()));

    public static final DeferredHolder<Item, BlockItem> SMART_SAFETY_VALVE_ITEM =
            LoconauticsRegistries.ITEMS.register("smart_safety_valve", () -> new BlockItem(
                    SMART_SAFETY_VALVE.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmartSafetyValveBlockEntity>> SMART_SAFETY_VALVE_BE =
            BLOCK_ENTITIES.register("smart_safety_valve", () -> BlockEntityType.Builder
                    .of(BoilerBlocks::createSmartSafetyValveBE, SMART_SAFETY_VALVE.get()).build(null));

    static SmartSafetyValveBlockEntity createSmartSafetyValveBE(BlockPos pos, BlockState state) {
        return new SmartSafetyValveBlockEntity(SMART_SAFETY_VALVE_BE.get(), pos, state);
    }


    /**
     * Unlike the other metallic blocks here, no noOcclusion is applied, so this block keeps normal
     * occlusion.
     */
    public static final DeferredHolder<Block, FireboxStockerBlock> FIREBOX_STOCKER =
            LoconauticsRegistries.BLOCKS.register("firebox_stocker", () -> new FireboxStockerBlock(
                    LoconauticsBlockProperties.metallic()));

    public static final DeferredHolder<Item, BlockItem> FIREBOX_STOCKER_ITEM =
            LoconauticsRegistries.ITEMS.register("firebox_stocker", () -> new BlockItem(
                    FIREBOX_STOCKER.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FireboxStockerBlockEntity>> FIREBOX_STOCKER_BE =
            BLOCK_ENTITIES.register("firebox_stocker", () -> BlockEntityType.Builder
                    .of(BoilerBlocks::createFireboxStockerBE, FIREBOX_STOCKER.get()).build(null));

    /**
     * Public, while the takeoff, bogey, valve, barrel and gauge factories are package-private.
     * Like them, it reads its type holder at creation time.
     */
    public static FireboxStockerBlockEntity createFireboxStockerBE(BlockPos pos, BlockState state) {
        return new FireboxStockerBlockEntity(FIREBOX_STOCKER_BE.get(), pos, state);
    }


    /** The gauge block; the valve, button, lever and switch items all place it. */
    public static final DeferredHolder<Block, GaugeBlock> LOCOMOTIVE_GAUGE =
            LoconauticsRegistries.BLOCKS.register("locomotive_gauge", () -> new GaugeBlock(
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(1.5f)
                            .sound(SoundType.NETHERITE_BLOCK).noOcclusion()));

    /**
     * This and the valve, button, lever and switch items all wrap LOCOMOTIVE_GAUGE under different
     * registry names. All five therefore place the same block and share LOCOMOTIVE_GAUGE_BE.
     */
    public static final DeferredHolder<Item, GaugeBlockItem> LOCOMOTIVE_GAUGE_ITEM =
            LoconauticsRegistries.ITEMS.register("locomotive_gauge", () -> new GaugeBlockItem(
                    LOCOMOTIVE_GAUGE.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<Item, ValveBlockItem> VALVE_ITEM =
            LoconauticsRegistries.ITEMS.register("locomotive_valve", () -> new ValveBlockItem(
                    LOCOMOTIVE_GAUGE.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<Item, ButtonBlockItem> GAUGE_BUTTON_ITEM =
            LoconauticsRegistries.ITEMS.register("gauge_button", () -> new ButtonBlockItem(
                    LOCOMOTIVE_GAUGE.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<Item, LeverBlockItem> GAUGE_LEVER_ITEM =
            LoconauticsRegistries.ITEMS.register("gauge_lever", () -> new LeverBlockItem(
                    LOCOMOTIVE_GAUGE.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<Item, SwitchBlockItem> GAUGE_SWITCH_ITEM =
            LoconauticsRegistries.ITEMS.register("gauge_switch", () -> new SwitchBlockItem(
                    LOCOMOTIVE_GAUGE.get(), new Item.Properties().stacksTo(64)));

    /**
     * A single type serves the gauge block, whichever of the five items placed it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GaugeBlockEntity>> LOCOMOTIVE_GAUGE_BE =
            BLOCK_ENTITIES.register("locomotive_gauge", () -> BlockEntityType.Builder
                    .of(BoilerBlocks::createLocomotiveGaugeBE, LOCOMOTIVE_GAUGE.get()).build(null));

    static GaugeBlockEntity createLocomotiveGaugeBE(BlockPos pos, BlockState state) {
        return new GaugeBlockEntity(LOCOMOTIVE_GAUGE_BE.get(), pos, state);
    }


    /**
     * Referenced by FIREBOX_BE's builder. Creating a firebox entity before that type is registered
     * would fail at FIREBOX_BE.get().
     */
    public static FireboxBlockEntity createFireboxBE(BlockPos pos, BlockState state) {
        return new FireboxBlockEntity(FIREBOX_BE.get(), pos, state);
    }

    public static BarrelConnectorBlockEntity createBarrelConnectorBE(BlockPos pos, BlockState state) {
        return new BarrelConnectorBlockEntity(BARREL_PIPE_CONNECTOR_BE.get(), pos, state);
    }

    /**
     * Private constructor: the class only holds static registrations and helpers.
     */
    private BoilerBlocks() {
    }

    /**
     * Calling this static method initializes the class, which runs every static initializer above
     * and so queues all block, item and block-entity registrations. Only BLOCK_ENTITIES is
     * attached here; LoconauticsRegistries.BLOCKS and ITEMS must also be attached to the bus for
     * those holders to bind.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
