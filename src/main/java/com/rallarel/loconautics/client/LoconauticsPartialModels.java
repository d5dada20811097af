/*
 * Holds the client-side partial models for the mod's blocks, items and entity parts, each a
 * PartialModel built from an id under the mod namespace. Plain parts are set in field initializers
 * through block and item, which add the "block/" or "item/" folder to the path. Variant sets keyed
 * by style kit name, dye colour, or pipe component and direction are built in the two static
 * blocks, which run after all field initializers. Renderers read the fields directly, while glass
 * and conductorsHat pick one model out of a variant set.
 */
package com.rallarel.loconautics.client;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.conductorshat.ConductorsHats;
import com.rallarel.loconautics.content.controls.panel.PanelGlass;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyle;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.foundation.ColorOrder;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.data.Iterate;
import net.createmod.catnip.lang.Lang;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;

public class LoconauticsPartialModels {
	public static final PartialModel
			TURNTABLE_COG = block("turntablebearing/cog"),
			CONTROLS_LEVER = block("analogcontroller/controls_lever");

	// Shared panel meshes
	public static final PartialModel
			GAUGE_BACK       = block("controls/gauge/back"),
			BODY             = block("controls/gauge/body"),
			SLIM_BODY        = block("controls/gauge/slim_body"),
			BIG_BODY         = block("controls/gauge/big_body"),
			PLATE            = block("controls/gauge/plate"),
			SLIM_PLATE       = block("controls/gauge/slim_plate"),
			GAUGE_FACE       = block("controls/gauge/face"),
			BUTTON_CAP       = block("controls/gauge/button_cap"),
			LEVER_HANDLE     = block("controls/gauge/lever_handle"),
			LEVER_KNOB       = block("controls/gauge/lever_knob");

	// One `StyleKit` per lever style in `PanelStyles.LEVER` that has a model kit,
	// keyed by the kit name.
	public record StyleKit(PartialModel handle, PartialModel knob, PartialModel base) {}

	/**
	 * Filled by the first static block; a kit's base is null when its kit does not declare one, so
	 * readers must check it before drawing.
	 */
	public static final Map<String, StyleKit> LEVER_STYLE_KITS;

	// One button cap per button style in `PanelStyles.BUTTON` that has a model kit,
	// keyed by the kit name.
	public static final Map<String, PartialModel> BUTTON_STYLE_CAPS;
	public static final PartialModel LEVER_BULB = block("controls/gauge/lever_bulb");

	// Shared widget meshes
	public static final PartialModel
			GLASS_BODY  = block("controls/gauge/glass_body"),
			GLASS_SLIM  = block("controls/gauge/glass_slim"),
			GAUGE_BULB  = block("controls/gauge/bulb"),
			SWITCH_BULB = block("controls/gauge/switch_bulb"),
			SWITCH_PADDLE = block("controls/gauge/switch_paddle"),
			PANEL_RECEIVER         = block("controls/panel/receiver"),
			PANEL_RECEIVER_POWERED = block("controls/panel/receiver_powered"),
			VALVE_BASE   = block("controls/valve/base"),
			VALVE_HANDLE = block("controls/valve/handle");

	// Gauges only
	public static final PartialModel
			NEEDLE_LINEAR  = block("controls/gauge/needle_linear"),
			NEEDLE_DEFAULT = block("controls/gauge/needle_default"),
			NEEDLE_CLASSIC = block("controls/gauge/needle_classic"),
			NEEDLE_VERTICAL = block("controls/gauge/needle_vertical");

	public static final PartialModel
			SCREW_LINK_LINK = block("screwlink/link"),
			SCREW_LINK_KNOT = block("screwlink/knot"),
			STEEL_CABLE_ROPE = block("steelcable/rope"),
			STEEL_CABLE_KNOT = block("steelcable/knot"),
			STEEL_CABLE_CONNECTOR_KNOT = block("steelcable/connector_knot"),
			HOSE_CONNECTOR_KNOT = block("hose/connector_knot"),
			STEEL_CABLE_WINCH_COIL = block("steelcable/winch_coil");

	public static final PartialModel
			KNUCKLE_HAND = block("knuckle/hand"),
			KNUCKLE_COUPLING = block("knuckle/coupling"),
			KNUCKLE_PIN = block("knuckle/pin"),
			KNUCKLE_STRETCH_ARM = block("knuckle/stretch_arm");

	/**
	 * Holds one piston per colour listed in ColorOrder.ORDER; a colour missing from that list has
	 * no entry, and get returns null for it.
	 */
	public static final Map<DyeColor, PartialModel> ENGINE_PISTONS;

	// Buffer: per-color sleeve, rod and head.
	public static final Map<DyeColor, PartialModel> BUFFER_SLEEVES;
	public static final Map<DyeColor, PartialModel> BUFFER_RODS;
	public static final Map<DyeColor, PartialModel> BUFFER_HEADS;

	// Hose
	public static final PartialModel
			HOSE_STRAND = block("hose/strand"),
			HOSE_STRAND_KNOT = block("hose/knot"),
			HOSE_NOZZLE_HANDLEBAR_LEFT = block("hose/nozzle_handlebar_left"),
			HOSE_NOZZLE_HANDLEBAR_RIGHT = block("hose/nozzle_handlebar_right"),
			HOSE_NOZZLE_KNOT = block("hose/nozzle_knot");

	// Boiler / firebox furnace controls
	public static final PartialModel
			HATCH_FLUID_BASE = block("hatch/fluid_hatch_gray"),
			HATCH_FLUID_LID = block("hatch/fluid_hatch_lid_gray"),
			FIREBOX_DOOR_LEFT = block("boiler/firebox/door_left"),
			FIREBOX_DOOR_RIGHT = block("boiler/firebox/door_right"),
			FIREBOX_LEVER_ARM = block("boiler/firebox/lever_arm");

	public static final PartialModel
			HOSE_WINCH_COIL = block("hose/coil"),
			BARREL_PIPE_CONNECTOR = block("boiler/barrel/pipe_connector");

	// Bearing axle bogey parts
	public static final PartialModel
			BOGEY_DRIVEN_TOP = block("bearingaxle/bogey/top"),
			BOGEY_SHAFTED = block("bearingaxle/bogey/shafted"),
			BOGEY_DRIVEN_SHAFTED = block("bearingaxle/bogey/driven_shafted");

	// Industrial pipe casing; per-(type, direction) attachments are built below.
	public static final PartialModel INDUSTRIAL_PIPE_CASING = block("industrial/pipe/casing");
	/**
	 * Unlike the rest, these resolve under the item folder, e.g.
	 * item/creative_train_relocator/drawhandle.
	 */
	public static final PartialModel RELOCATOR_DRAWHANDLE = item("creative_train_relocator/drawhandle");
	public static final PartialModel RELOCATOR_LOWER_JAW = item("creative_train_relocator/lower_jaw");
	public static final PartialModel RELOCATOR_GREATER_JAW = item("creative_train_relocator/greater_jaw");
	public static final PartialModel RELOCATOR_OMNICOOB = item("creative_train_relocator/omnicoob");
	/**
	 * Keyed first by pipe attachment component and then by direction; the second static block
	 * gives every component one model per direction in Iterate.directions.
	 */
	public static final Map<FluidTransportBehaviour.AttachmentTypes.ComponentPartials, Map<Direction, PartialModel>>
			INDUSTRIAL_PIPE_ATTACHMENTS;
	/**
	 * Built last, one hat per colour in ColorOrder.ORDER, under entity/ rather than block/.
	 */
	public static final Map<DyeColor, PartialModel> CONDUCTORS_HATS;

	/**
	 * The switch expression has no default, so adding a PanelGlass constant fails to compile until
	 * it is given a mesh here.
	 */
	public static PartialModel glass(PanelGlass glass) {
		return switch (glass) {
			case BODY -> LoconauticsPartialModels.GLASS_BODY;
			case SLIM -> LoconauticsPartialModels.GLASS_SLIM;
		};
	}

	/**
	 * Turns the seed into a colour with ConductorsHats.colorFor and looks that colour up; gives
	 * null if the colour has no hat entry.
	 */
	public static PartialModel conductorsHat(long seed) {
		return CONDUCTORS_HATS.get(ConductorsHats.colorFor(seed));
	}

	/**
	 * Example: block("knuckle/pin") builds id("block/knuckle/pin"). Because the fields call this
	 * during class initialization, each such model exists once the class is loaded.
	 */
	private static PartialModel block(String path) {
		return PartialModel.of(LoconauticsConstants.id("block/" + path));
	}

	private static PartialModel item(String path) {
		return PartialModel.of(LoconauticsConstants.id("item/" + path));
	}

	static {
		// Styles without a kit are skipped, so looking up a name that has no kit returns null. For
		// a kit named x the ids are block/controls/gauge/lever_x_handle, lever_x_knob and
		// lever_x_base. Two styles sharing a kit name leave only the later one in the map.
		Map<String, StyleKit> styleKits = new HashMap<>();
		for (PanelStyle style : PanelStyles.LEVER.all()) {
			if (style.kit() == null) continue;
			String n = style.kit().name();
			String prefix = "block/controls/gauge/lever_" + n + "_";
			styleKits.put(n, new StyleKit(
					PartialModel.of(LoconauticsConstants.id(prefix + "handle")),
					PartialModel.of(LoconauticsConstants.id(prefix + "knob")),
					// Base model only for kits that declare one.
					style.kit().base() ? PartialModel.of(LoconauticsConstants.id(prefix + "base")) : null
			));
		}
		LEVER_STYLE_KITS = styleKits;

		// Cap ids follow block/controls/gauge/button_<kit name>_cap; as with levers, kitless
		// styles get no entry and a repeated name is overwritten.
		Map<String, PartialModel> capKits = new HashMap<>();
		for (PanelStyle style : PanelStyles.BUTTON.all()) {
			if (style.kit() == null) continue;
			capKits.put(style.kit().name(), PartialModel.of(
					LoconauticsConstants.id("block/controls/gauge/button_" + style.kit().name() + "_cap")));
		}
		BUTTON_STYLE_CAPS = capKits;
	}

	static {
		// EnumMap iterates in DyeColor declaration order, not in ColorOrder.ORDER order. Example:
		// RED, serialized as red, maps to block/combustion/red/piston.
		Map<DyeColor, PartialModel> pistons = new EnumMap<>(DyeColor.class);
		for (DyeColor color : ColorOrder.ORDER) {
			pistons.put(color, PartialModel.of(
					LoconauticsConstants.id("block/combustion/" + color.getSerializedName() + "/piston")));
		}
		ENGINE_PISTONS = pistons;

		Map<DyeColor, PartialModel> sleeves = new EnumMap<>(DyeColor.class);
		Map<DyeColor, PartialModel> rods = new EnumMap<>(DyeColor.class);
		Map<DyeColor, PartialModel> heads = new EnumMap<>(DyeColor.class);
		for (DyeColor color : ColorOrder.ORDER) {
			// All three parts of one colour share this folder, e.g. block/buffer/red/ holds
			// sleeve, rod and head.
			String base = "block/buffer/" + color.getSerializedName() + "/";
			sleeves.put(color, PartialModel.of(LoconauticsConstants.id(base + "sleeve")));
			rods.put(color, PartialModel.of(LoconauticsConstants.id(base + "rod")));
			heads.put(color, PartialModel.of(LoconauticsConstants.id(base + "head")));
		}
		BUFFER_SLEEVES = sleeves;
		BUFFER_RODS = rods;
		BUFFER_HEADS = heads;

		Map<FluidTransportBehaviour.AttachmentTypes.ComponentPartials, Map<Direction, PartialModel>>
				attachments = new EnumMap<>(FluidTransportBehaviour.AttachmentTypes.ComponentPartials.class);
		for (FluidTransportBehaviour.AttachmentTypes.ComponentPartials comp
				: FluidTransportBehaviour.AttachmentTypes.ComponentPartials.values()) {
			// Both the component name and the direction's serialized name pass through Lang.asId,
			// giving paths like block/industrial/pipe/<component>/north.
			Map<Direction, PartialModel> byDir = new HashMap<>();
			for (Direction d : Iterate.directions) {
				byDir.put(d, PartialModel.of(LoconauticsConstants.id(
						"block/industrial/pipe/" + Lang.asId(comp.name()) + "/" + Lang.asId(d.getSerializedName()))));
			}
			attachments.put(comp, byDir);
		}
		INDUSTRIAL_PIPE_ATTACHMENTS = attachments;

		Map<DyeColor, PartialModel> hats = new EnumMap<>(DyeColor.class);
		for (DyeColor color : ColorOrder.ORDER) {
			hats.put(color, PartialModel.of(LoconauticsConstants.id("entity/conductors_hat/" + color.getSerializedName())));
		}
		CONDUCTORS_HATS = hats;
	}

	/**
	 * Has no body; calling it forces the class to initialize, running every field initializer and
	 * both static blocks at that moment instead of at the first field access.
	 */
	public static void init() {}
}
