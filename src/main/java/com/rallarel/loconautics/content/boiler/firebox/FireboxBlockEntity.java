/*
 * Runs a steam boiler for the firebox block that acts as its multiblock's controller, with a fuel
 * inventory, a water tank, a warm-up state and a steam pressure. On the server, tick() rescans the
 * multiblock every RESCAN_TICKS and then runs a fixed chain each tick. It refills the tank from
 * barrel connectors and an injector, burns fuel, draws water, and steps a COLD/WARMING/HOT/STARVED
 * state machine. It then adds and removes pressure, and fails the boiler on overpressure or after
 * running dry too long. Every DISPLAY_TICKS it copies derived values into the disp* fields, feeds
 * the steam takeoff and smokestack, and syncs through an update tag built by saveAdditional. The
 * client side (clientTick, the goggle tooltip, the getters) reads those cached values for sounds,
 * particles, door swing and gauges.
 */
package com.rallarel.loconautics.content.boiler.firebox;

import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.signal.SignalSpeed;
import com.rallarel.loconautics.common.strand.StrandTemplates;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.boiler.BoilerContributions;
import com.rallarel.loconautics.content.boiler.BoilerGoggleBars;
import com.rallarel.loconautics.content.boiler.BoilerLevel;
import com.rallarel.loconautics.content.boiler.BoilerMultiblockValidator;
import com.rallarel.loconautics.content.boiler.BoilerPool;
import com.rallarel.loconautics.content.boiler.BoilerState;
import com.rallarel.loconautics.content.boiler.BoilerStopAlert;
import com.rallarel.loconautics.content.boiler.BoilerStructure;
import com.rallarel.loconautics.content.boiler.BoilerSummary;
import com.rallarel.loconautics.content.boiler.BoilerTags;
import com.rallarel.loconautics.content.boiler.BoilerWaterSource;
import com.rallarel.loconautics.content.boiler.FuelGrade;
import com.rallarel.loconautics.content.boiler.FuelGrades;
import com.rallarel.loconautics.content.boiler.barrel.BarrelConnectorBlockEntity;
import com.rallarel.loconautics.content.boiler.barrel.BoilerBarrelBlockEntity;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyBlockEntity;
import com.rallarel.loconautics.content.boiler.safetyvalve.SafetyValveBlockEntity;
import com.rallarel.loconautics.content.boiler.safetyvalve.SmartSafetyValveBlockEntity;
import com.rallarel.loconautics.content.boiler.slant.SlantSide;
import com.rallarel.loconautics.content.boiler.steamtakeoff.SteamTakeoffBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelDriveBus;
import com.rallarel.loconautics.content.hatch.HullsteelSocketBridge;
import com.rallarel.loconautics.content.smokestack.SmokestackBlock;
import com.rallarel.loconautics.content.smokestack.SmokestackBlockEntity;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.rallarel.loconautics.foundation.smoke.SmokeOptions;
import com.rallarel.loconautics.foundation.smoke.SmokeStyle;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.DriveSources;
import com.rallarel.loconautics.trainphysics.drive.TrainDriveSource;
import com.rallarel.loconautics.trainphysics.fx.ParticleWorldLock;
import com.rallarel.loconautics.trainphysics.portal.PortalCutsClient;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Firebox controller: fuel inventory, water tank, steam pressure and the boiler multiblock it drives.
 * Group membership lives in {@link FireboxGroups}.
 */
public class FireboxBlockEntity extends BlockEntity implements IHaveGoggleInformation {

	/** Water drawn per tick per unit of boiler capacity at full output. */
	static final float WATER_PER_BODY_PER_TICK = 2.0f;
	/** Fraction of drawn water that is returned to the tank. */
	static final float WATER_RECYCLE_FRACTION = 0.65f;

	/** ± jitter amplitude (°C) shaking the gauge while heating, calm when cold. */
	static final float TEMPERATURE_JITTER_C = 10.0f;

	/** ± jitter amplitude (mB) shaking the water gauge while the feed flows live, calm when settled. */
	static final float WATER_JITTER_MB = 120.0f;
	/**
	 * Lowest shaft speed at any output above zero; shaftRpm spreads output 0…1 linearly from here
	 * up to TAKEOFF_MAX_RPM.
	 */
	static final float TAKEOFF_MIN_RPM = 4.0f;
	public static final float TAKEOFF_MAX_RPM = 128.0f;

	/** Pressure released per tick by a fully open safety valve. */
	static final float PRESSURE_VENT_PER_TICK = 0.004f;

	/** Pressure lost per tick while unfed, if the boiler has a takeoff or safety valve. */
	static final float PRESSURE_IDLE_BLEED_PER_TICK = 0.002f;

	/**
	 * Starting slot count only; rescan resizes the inventory to one slot per firebox block in the
	 * structure.
	 */
	public static final int FUEL_SLOTS = 1;
	/**
	 * Ticks between multiblock scans in tick(); rescanCooldown is set to 0 elsewhere to force a
	 * scan on the next tick.
	 */
	public static final int RESCAN_TICKS = 20;

	/**
	 * Burn ticks takeFuel gives an item whose smelting burn time reads zero or less, so burnFuel's
	 * loop always gains time from each item it takes.
	 */
	private static final int DEFAULT_BURN_TICKS = 1600;

	/**
	 * Sentinel for lastTrainMass when no drive source is found; onATrain treats any value below
	 * zero as "not on a train".
	 */
	public static final double NO_TRAIN = -1.0;

	/**
	 * Only fuel is accepted. Any change on the server also asks the firebox group to re-render, so
	 * other members show the new fuel.
	 */
	private final ItemStackHandler inventory = new ItemStackHandler(FUEL_SLOTS) {
		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			return isFuel(stack);
		}

		@Override
		protected void onContentsChanged(int slot) {
			setChanged();
			if (level != null && !level.isClientSide) FireboxBlockEntity.this.refreshGroup();
		}
	};

	/**
	 * The tank starts with zero capacity and only takes water. TankSource.setWaterCapacity sizes
	 * it from the structure at each rescan, and a copy of the size is saved as TankCapacity.
	 */
	private final FluidTank waterTank = new FluidTank(0, stack -> stack.getFluid() == Fluids.WATER) {
		@Override
		protected void onContentsChanged() {
			setChanged();
		}
	};

	/** The water tank seen as a {@link BoilerWaterSource}. */
	private final BoilerWaterSource tankSource = new TankSource();

	/** Barrels paired into this boiler → the water capacity each contributed. */
	private final Map<BlockPos, Integer> trackedBarrels = new HashMap<>();

	/** Pressure at/above which the whistle blows (fraction of burst). */
	private static final float WHISTLE_MIN_PRESSURE = 0.3F;
	/**
	 * Used by boilingFraction to find how warm the boiler must be before any pressure can form.
	 */
	private static final double BOILING_C = 100.0;
	/**
	 * warmthEfficiency's floor the moment the boiler passes boiling; the remaining 0.85 is added
	 * linearly up to full warmth.
	 */
	private static final float COLD_FIRE_EFFICIENCY = 0.15F;

	/**
	 * Scales pool usage into pressure drawn per tick. It also sets the size of a "full" vent in
	 * ventedFraction, so venting and turbine draw are compared on the same scale.
	 */
	private static final float POOL_DRAW_MULTIPLIER = 2.5F;
	/**
	 * Fraction of burst pressure that bogeyTrim eases pressure back toward while any bogey draws
	 * steam.
	 */
	private static final float BOGEY_TARGET_PRESSURE = 0.7F;
	/**
	 * bogeyTrim takes 5% of the excess above the target each tick, but never more than this cap.
	 */
	private static final float BOGEY_TRIM_PER_TICK = 0.0008F;
	private static final float BOGEY_TRIM_EASE = 0.05F;
	/**
	 * Unfed but watered, pressure creeps up at twice the configured rise, scaled by warmth, until
	 * it reaches the warmth fraction.
	 */
	private static final float COAST_RISE_MULTIPLIER = 2.0F;
	private static final int COOLING_STEAM_COLOR = 14079702;
	private static final float BLOCKED_SMOKE_SCALE = 0.35F;
	/**
	 * Waste gas cleared per tick while burning without a stack and the doors count as open; closed
	 * doors add only 1 per tick.
	 */
	private static final int DOOR_FUME_RELEASE = 6;
	/**
	 * doorsOpen() scans for nearby players only once per this many ticks and reuses the answer in
	 * between.
	 */
	private static final int DOOR_CHECK_TICKS = 5;
	private static final int BLOCKED_SMOKE_COLOR = 2762274;
	/**
	 * Extra fed pressure rise at an empty tank: rise is multiplied by 1 + this × lowWater, so an
	 * empty tank doubles it and a full tank leaves it unchanged.
	 */
	private static final float LOW_WATER_RISE_BOOST = 1.0F;
	/**
	 * At an empty tank the displayed temperature rises 25% further above ambient than the warmth
	 * alone gives.
	 */
	private static final float LOW_WATER_HEAT_SHARE = 0.25F;

	/**
	 * Null while the multiblock is incomplete; tick() then only runs forceCold, and most getters
	 * return zero.
	 */
	private BoilerStructure structure;
	@Nullable
	private String missingKey;

	/**
	 * warmupTicks counts up to warmupTarget() while fed and back down while cooling;
	 * temperatureFraction is their ratio.
	 */
	private BoilerState boilerState = BoilerState.COLD;
	private int warmupTicks = 0;

	/**
	 * Burn ticks left in the item being burned now. burnFuel spends burnRate() from it each tick
	 * and takes the next item when it reaches zero.
	 */
	private float burnTimeRemaining = 0f;
	private FuelGrade burningGrade = FuelGrade.NORMAL;

	/**
	 * Starts at zero, so the first server tick scans the multiblock at once.
	 */
	private int rescanCooldown = 0;
	/** Counts down after water last flowed in; while positive the water gauge jitters and no run-out estimate is shown. */
	private int inflowCooldown;
	/**
	 * Ticks spent warm without water, counted by tickFailure; the crown-sheet failure fires at the
	 * configured limit.
	 */
	private int dryTicks = 0;

	/**
	 * Grows by 1 per tick while burning without a smokestack, capped at DRAFT_CHOKE_TICKS.
	 * draftChoke turns it into a factor from 1 down to 0 on pressure rise.
	 */
	private int wasteGas = 0;
	private boolean doorsOpenNow;
	private int doorCheck;

	/**
	 * Set only by ignite() or copied from another controller; burning fuel, fail() and
	 * extinguish() clear it.
	 */
	private boolean ignited = false;

	@Nullable
	private final BoilerWhistles whistles = new BoilerWhistles();

	/**
	 * Kept and saved after a failure so the goggles can show the cause; cleared only when
	 * controller data is reset.
	 */
	@Nullable
	private FailureCause lastFailure;

	/**
	 * Each key is built from the lower-cased constant name; for example CROWN_SHEET gives
	 * "gui.goggles.boiler_failure_crown_sheet", "loconautics.boiler.cause.crown_sheet" and
	 * "loconautics.boiler.fix.crown_sheet".
	 */
	public enum FailureCause {
		CROWN_SHEET,
		OVERPRESSURE;

		public String langKey() {
			return "gui.goggles.boiler_failure_" + name().toLowerCase(Locale.ROOT);
		}

		public String chatKey() {
			return "loconautics.boiler.cause." + name().toLowerCase(Locale.ROOT);
		}

		public String fixKey() {
			return "loconautics.boiler.fix." + name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * Absolute pressure. It bursts at the configured BURST_PRESSURE, while outputFraction also
	 * reads it directly as a 0…1 fraction.
	 */
	private float steamPressure = 0f;
	private boolean lastBurning = false;
	private float lastBurnRate = 0f;
	private float lastVented = 0f;

	/**
	 * Redstone-style strength 0–15 from a schedule. masterSignal takes the strongest of this, the
	 * panel bus and neighbour redstone.
	 */
	private int scheduleSignal = 0;

	/**
	 * Last stress ratio read from the takeoff's network. It scales how much of suOutput counts as
	 * pool load.
	 */
	private float lastStressRatio = 0f;
	private double lastTrainMass = NO_TRAIN;
	private int lastWaterDrawn;

	private float lastSubSpeed;
	private boolean inSubLevel;

	/**
	 * doorOpenTime runs from 0 to this value. At DOOR_SWING_SPEED per client tick a full swing
	 * takes 8 ticks (10 / 1.35 ≈ 7.4).
	 */
	public static final int DOOR_SWING_TICKS = 10;
	private static final float DOOR_SWING_SPEED = 1.35f;
	/**
	 * Added to a player's block-interaction reach when stoker() decides whether the player is
	 * close enough to open the doors.
	 */
	private static final double DOOR_REACH_PADDING = 0.7;
	private boolean manualDoorsOpen;
	/**
	 * Saved and synced; a change on the client triggers a group re-render in loadAdditional.
	 */
	private BlockPos controllerPos;
	private boolean doorsSwingingOpen;
	private float doorOpenTime;
	private float lastDoorOpenTime;

	/**
	 * A bogey demand older than this many game ticks is dropped in bogeyDemand(), so a bogey that
	 * stops reporting stops counting after two seconds.
	 */
	private static final long DEMAND_TICKS = 40;

	public FireboxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	public static boolean isFuel(ItemStack stack) {
		// Anything with a smelting burn time counts as fuel; the same test guards inventory
		// insertion, stoking and fuel lookups.
		return !stack.isEmpty() && stack.getBurnTime(RecipeType.SMELTING) > 0;
	}

	public boolean toggleDoors() {
		// Syncs at once so the client starts the door swing and its trapdoor sound on the next
		// clientTick.
		manualDoorsOpen = !manualDoorsOpen;
		setChanged();
		sendData();
		return manualDoorsOpen;
	}

	public boolean areDoorsManuallyOpen() {
		return manualDoorsOpen;
	}

	/** Wood-style crackle while lit; louder/denser at higher temperature (state + fire fraction). */
	private void tickCrackle() {
		// Reads dispFire, so it works on the client from synced data. No sound unless the block is
		// lit and the fire fraction is above zero.
		if (!getBlockState().getValue(BlockStateProperties.LIT) || dispFire <= 0.0F) return;
		int interval;
		float volume, minPitch, maxPitch;
		switch (boilerState) {
			case COLD -> { interval = 40; volume = 0.3F; minPitch = 0.5F; maxPitch = 0.8F; }
			case WARMING -> { interval = 30; volume = 0.6F; minPitch = 0.6F; maxPitch = 1.1F; }
			case HOT -> { interval = 18; volume = 0.9F; minPitch = 0.8F; maxPitch = 1.3F; }
			default -> { interval = 48; volume = 0.3F; minPitch = 0.5F; maxPitch = 0.7F; }
		}
		RandomSource rng = level.random;
		// One chance in interval per tick; HOT crackles about once every 18 ticks and COLD about
		// once every 40.
		if (rng.nextInt(interval) != 0) return;
		// The sound position is projected out of any sub-level, so it plays where the block
		// appears in the world.
		Vec3 out = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(worldPosition));
		level.playLocalSound(out.x, out.y, out.z, SoundEvents.CAMPFIRE_CRACKLE, SoundSource.BLOCKS,
				(volume + rng.nextFloat() * 0.5F) * (0.4F + 0.6F * dispFire),
				minPitch + rng.nextFloat() * (maxPitch - minPitch), false);
	}

	private void spawnFlames() {
		BlockState state = getBlockState();
		if (!state.getValue(BlockStateProperties.LIT) || dispFire <= 0.0F) return;
		// Doors count as open for particles once past 3 of the 10 swing steps.
		boolean doorOpen = doorOpenTime > 3.0F;
		float perBody = switch (boilerState) {
			case COLD -> 0.6F;
			case WARMING -> 1.4F;
			case HOT -> 2.6F;
			default -> 0.4F;
		};
		RandomSource rng = level.random;
		// Example HOT, full fire, doors open: 2.6 × 1.0 × 1.0 gives 2.6, so 2 flames plus a 60%
		// chance of a third. With doors closed the factor 0.2 gives 0.52, so no flame plus a 52%
		// chance of one.
		float base = perBody * (0.3F + 0.7F * dispFire) * (doorOpen ? 1.0F : 0.2F);
		int spawns = (int) base + (rng.nextFloat() < (base - (int) base) ? 1 : 0);
		Direction out = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
		Direction across = out.getClockWise();
		Vec3 center = Vec3.atCenterOf(worldPosition);
		// Nothing spawns when this position is hidden by a portal cut.
		if (PortalCutsClient.hiddenAtPlot(center.x, center.y, center.z)) return;
		// Flames appear in every block of the firebox group, offset along the facing and across
		// it, not just in the controller.
		for (BlockPos member : FireboxGroups.members(level, worldPosition)) {
			Vec3 memberCenter = Vec3.atCenterOf(member);
			for (int i = 0; i < spawns; i++) {
				double gx = (rng.nextDouble() - 0.5) * 0.7, gz = (rng.nextDouble() - 0.5) * 0.55, gy = -0.32 + rng.nextDouble() * 0.25;
				ParticleOptions type = rng.nextFloat() < 0.6F ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME;
				level.addParticle(type,
						memberCenter.x + out.getStepX() * gx + across.getStepX() * gz,
						memberCenter.y + gy,
						memberCenter.z + out.getStepZ() * gx + across.getStepZ() * gz,
						(rng.nextDouble() - 0.5) * 0.01, 0.02 + rng.nextDouble() * 0.03, (rng.nextDouble() - 0.5) * 0.01);
			}
		}
		// Lava sparks and puffs of smoke come only through open doors, on 1-in-4 and 1-in-6
		// chances per tick.
		if (!doorOpen) return;
		if (rng.nextInt(4) == 0) {
			double px = (rng.nextDouble() - 0.5) * 0.3;
			double pspeed = 0.05 + rng.nextDouble() * 0.12;
			double spread = (rng.nextDouble() - 0.5) * 0.08;
			level.addParticle(ParticleTypes.LAVA,
					center.x + out.getStepX() * 0.42 + across.getStepX() * px,
					center.y - 0.25 + rng.nextDouble() * 0.2,
					center.z + out.getStepZ() * 0.42 + across.getStepZ() * px,
					out.getStepX() * pspeed + across.getStepX() * spread,
					0.04 + rng.nextDouble() * 0.1,
					out.getStepZ() * pspeed + across.getStepZ() * spread);
		}
		if (rng.nextInt(6) == 0) {
			level.addParticle(ParticleTypes.SMOKE,
					center.x + (rng.nextDouble() - 0.5) * 0.4, center.y + 0.2,
					center.z + (rng.nextDouble() - 0.5) * 0.4, 0.0, 0.015, 0.0);
		}
	}

	/** Client-only per-tick visuals: sounds, particles and the door swing. */
	public void clientTick() {
		if (level == null) return;
		tickCrackle();
		spawnFlames();
		// Recompute the water gauge's jitter only every so often for a calm, not frantic, shake.
		if (--jitterCooldown <= 0) {
			// The water gauge wobble is re-rolled once per DISPLAY_TICKS, not every frame.
			jitterCooldown = DISPLAY_TICKS;
			dispWaterJitter = rollWaterJitter();
		}
		// The previous value is kept before this tick's step so getDoorOpenTime can interpolate
		// between the two.
		lastDoorOpenTime = doorOpenTime;
		// Doors swing open while toggled open or while a player with fuel stands within reach.
		boolean swingOpen = manualDoorsOpen || stoker() != null;
		// The open or close sound plays only on the tick the swing direction changes.
		if (swingOpen != doorsSwingingOpen) {
			level.playLocalSound(worldPosition,
					swingOpen ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE,
					SoundSource.BLOCKS, 0.7F, 1.1F, false);
		}
		doorsSwingingOpen = swingOpen;
		spewSmoke();
		// Steps the swing by ±1.35 and clamps it to 0…DOOR_SWING_TICKS.
		float step = swingOpen ? DOOR_SWING_SPEED : -DOOR_SWING_SPEED;
		doorOpenTime = Math.max(0.0F, Math.min(DOOR_SWING_TICKS, doorOpenTime + step));
	}

	/** Client-only smoke leaking from the front while lit without a stack; heavier as waste gas builds. */
	private void spewSmoke() {
		BlockState smokeState = getBlockState();
		// Smoke leaks only from a lit firebox whose structure has no smokestack.
		if (!smokeState.getValue(BlockStateProperties.LIT) || !dispNoStack) return;
		boolean doorOpen = doorOpenTime > 3.0F;
		// With doors closed, smoke shows only once waste gas has built up.
		if (!doorOpen && dispWasteGas <= 0) return;
		// choke is waste gas as a fraction of the cap. Example with doors open and choke 0.5: 5
		// puffs, size 0.35 × 1.75 ≈ 0.61, forward speed 0.08, lift 0.025. With doors closed each
		// of 2 puffs spawns with chance 0.75.
		float choke = Math.min(1.0F, dispWasteGas / (float) LoconauticsConfig.DRAFT_CHOKE_TICKS.get());
		float density = doorOpen ? 1.0F : 0.5F + 0.5F * choke;
		int spawns = doorOpen ? 2 + Math.round(choke * 6) : 2;
		float smokeSize = BLOCKED_SMOKE_SCALE * (doorOpen ? 1.0F + choke * 1.5F : 1.0F);
		double boost = doorOpen ? 0.04 + 0.08 * choke : 0.03;
		double lift = doorOpen ? 0.01 + 0.03 * choke : 0.0;
		Direction out = smokeState.getValue(BlockStateProperties.HORIZONTAL_FACING);
		Vec3 base = Vec3.atCenterOf(worldPosition).add(out.getStepX() * 0.6, -0.1, out.getStepZ() * 0.6);
		if (PortalCutsClient.hiddenAtPlot(base.x, base.y, base.z)) return;
		Vec3 origin = Sable.HELPER.projectOutOfSubLevel(level, base);
		// Projecting a point one block ahead and subtracting the origin gives "forward" in world
		// space, so the smoke follows a sub-level's rotation.
		Vec3 forward = Sable.HELPER.projectOutOfSubLevel(level,
				base.add(out.getStepX(), 0.0, out.getStepZ())).subtract(origin);
		for (int i = 0; i < spawns; i++) {
			if (level.random.nextFloat() > density) continue;
			ParticleWorldLock.addParticle(level,
					new SmokeOptions(BLOCKED_SMOKE_COLOR, SmokeStyle.LEAK, smokeSize),
					origin.x + (level.random.nextDouble() - 0.5) * 0.3,
					origin.y + level.random.nextDouble() * 0.3,
					origin.z + (level.random.nextDouble() - 0.5) * 0.3,
					forward.x * boost, lift, forward.z * boost);
		}
	}

	/** Door swing progress (0 closed … {@link #DOOR_SWING_TICKS} open), interpolated for rendering. */
	public float getDoorOpenTime(float partialTicks) {
		return Mth.lerp(partialTicks, lastDoorOpenTime, doorOpenTime);
	}

	/** The player in fuel-reach of this firebox carrying fuel, if any — doors open while someone stokes. */
	@Nullable
	private Player stoker() {
		Vec3 center = worldPosition.getCenter();
		// Looks at players in the block's box grown by 8 and returns the first one holding fuel in
		// either hand whose eyes are within reach of the centre.
		for (Player player : level.getEntitiesOfClass(Player.class, new AABB(worldPosition).inflate(8.0))) {
			if (!isFuel(player.getMainHandItem()) && !isFuel(player.getOffhandItem())) continue;
			// Reach is compared squared against the squared eye distance, so no square root is
			// taken.
			double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + DOOR_REACH_PADDING;
			if (player.getEyePosition().distanceToSqr(center) < reach * reach) return player;
		}
		return null;
	}

	public void tick() {
		if (level == null || level.isClientSide) return;
		// The multiblock is rescanned before anything else, so the rest of the tick sees the
		// current structure.
		if (--rescanCooldown <= 0) {
			rescanCooldown = RESCAN_TICKS;
			rescan();
		}
		// Whistles and sub-level speed run even when the structure is missing; everything after
		// the null check needs a structure.
		readSubLevelSpeed();
		tickWhistles();
		if (structure == null) {
			forceCold();
			return;
		}
		readAxle();
		drainInlets();

		// Fuel is burned before water is drawn. drawWater sizes its draw from steamLeavingNow(),
		// which still reflects last tick's pressure and venting.
		boolean burning = consumeFuel();
		boolean watered  = drawWater();
		// A second refill after the draw lets the tank take inflow back up within the same tick.
		refillTank();

		tickStateMachine(burning, watered);

		// An overpressure burst ends the tick, which skips waste gas, the dry check, the lit state
		// and the display refresh; fail() has already done its own sync.
		if (tickPressure(burning && watered, watered)) return;
		tickWasteGas(burning);
		if (tickFailure(watered)) return;

		updateLit(burning);
		tickDisplay();
	}

	private void tickWhistles() {
		// Whistles blow only once ignited at 30% of burst or more; strength rises from 0 there to
		// 1 at full burst.
		if (!(level instanceof ServerLevel sl)) return;
		boolean open = canWhistle();
		whistles.tick(sl, worldPosition, structure, open, open ? whistleStrength() : 0f);
	}

	private void rescan() {
		// The order matters. Leaving barrels take their share of the water before the capacity
		// shrinks, setWaterCapacity then drains any overflow, and parked water is reclaimed last
		// into the room left.
		BoilerMultiblockValidator.Scan scan = BoilerMultiblockValidator.scan(level, worldPosition);
		boolean hadStructure = structure != null;
		structure = scan.structure();
		missingKey = scan.missingKey();
		reconcileBarrels();
		if (structure == null) {
			boilerState = BoilerState.COLD;
			warmupTicks = 0;
		} else {
			tankSource.setWaterCapacity(structure.waterCapacity());
			reclaimParkedWater();
			// One fuel slot per firebox block, at least one; stacks in dropped slots are spilled.
			resizeFuel(Math.max(1, structure.fireboxPositions().size()));
		}
		// The client is synced only when the structure becomes valid or invalid, not on every
		// scan.
		if (hadStructure != (structure != null)) { setChanged(); sendData(); }
	}

	@Nullable
	private String computeNextStep() {
		// Checks run in build order and the first missing item wins; null means nothing blocks
		// running.
		if (structure == null) return missingKey == null ? "add_boiler_body" : missingKey;
		if (structure.boilerPositions().isEmpty()) return "add_boiler_body";
		if (!structure.hasWaterInlet()) return "add_water_inlet";
		// A steam takeoff or any live bogey demand satisfies the output requirement.
		if (!structure.hasTakeoff() && bogeyDemands.isEmpty()) return "add_output";
		if (!structure.hasStack()) return "add_smokestack";
		BoilerWaterSource w = water();
		if (w == null || w.getWaterAmount() <= 0) return "add_water";
		if (burnTimeRemaining <= 0f && firstFuelSlot() < 0) return "add_fuel";
		if (!ignited) return "light_fire";
		return null;
	}

	/** Cached next step the controller needs (or {@code null} when running) — same string the goggle shows. */
	public @Nullable String nextStepKey() {
		// Stored steps round-trip through NBT as "" for null, so an empty string is treated as no
		// step here.
		return dispStep == null || dispStep.isEmpty() ? null : dispStep;
	}

	@Nullable
	private String computeOptionalStep() {
		if (structure == null) return null;
		// The safety valve is suggested only while the boiler is COLD or STARVED.
		if (boilerState == BoilerState.WARMING || boilerState == BoilerState.HOT) return null;
		return !structure.hasSafetyValve() && !hasBoundValve() ? "add_safety_valve" : null;
	}

	@Nullable
	private SafetyValveBlockEntity safetyValve() {
		if (structure == null || structure.safetyValvePos() == null || level == null) return null;
		// A valve counts only if the block entity at the structure's valve position really is a
		// safety valve.
		return level.getBlockEntity(structure.safetyValvePos()) instanceof SafetyValveBlockEntity v ? v : null;
	}

	public boolean hasBoundValve() { return safetyValve() != null; }

	public float valveOpening() {
		SafetyValveBlockEntity v = safetyValve();
		return v == null ? 0f : v.opening();
	}

	private boolean canWhistle() {
		return ignited && pressureFraction() >= WHISTLE_MIN_PRESSURE;
	}

	private float whistleStrength() {
		// Example: at 65% of burst, (0.65 − 0.3) / 0.7 gives strength 0.5.
		return Math.min(1f, (pressureFraction() - WHISTLE_MIN_PRESSURE) / 0.7f);
	}

	private float pressureFraction() {
		float burst = (float) (double) LoconauticsConfig.BURST_PRESSURE.get();
		// A burst pressure of zero or less reads as full pressure.
		return burst <= 0f ? 1f : Math.min(1f, steamPressure / burst);
	}

	public float steamPressure() {
		return steamPressure;
	}

	/**
	 * Each bogey's last reported demand and the game tick it was reported, keyed by packed block
	 * position so one bogey holds one entry.
	 */
	private record Demand(float su, long tick) {}
	private final Map<Long, Demand> bogeyDemands = new HashMap<>();

	public void reportBogeyDemand(BlockPos bogey, float su) {
		if (level == null) return;
		// A new report from the same bogey replaces its entry and refreshes its time.
		bogeyDemands.put(bogey.asLong(), new Demand(su, level.getGameTime()));
	}

	public void clearBogeyDemand(BlockPos bogey) {
		bogeyDemands.remove(bogey.asLong());
	}

	public float bogeyDemand() {
		if (level == null) return 0f;
		long now = level.getGameTime();
		float sum = 0f;
		Iterator<Demand> it = bogeyDemands.values().iterator();
		while (it.hasNext()) {
			Demand d = it.next();
			// Stale entries are removed while summing, so every call to pool(), poolMax users and
			// the display also prunes the map.
			if (now - d.tick() > DEMAND_TICKS) { it.remove(); continue; }
			sum += d.su();
		}
		return sum;
	}

	public float poolMax() {
		if (structure == null) return 0f;
		// The pool scales with the boiler level for the current fuel grade and with the present
		// output fraction, so it grows as pressure builds.
		return BoilerLevel.poolSu(structure.level(fireGrade()),
				(float) (double) LoconauticsConfig.SU_PER_LEVEL.get(), drivePressure());
	}

	public BoilerPool pool() {
		// Only bogey demand is booked here; turbine load is added separately in poolUsedFraction.
		return new BoilerPool(poolMax(), bogeyDemand(), 0f);
	}

	public float outputSuPerRpm() {
		float rpm = shaftRpm();
		// What bogeys leave of the pool goes to the shaft, rounded to an even number of SU and
		// divided by the shaft RPM. Example: 100 SU left at 66 RPM gives about 1.52 SU per RPM. A
		// stopped shaft gives 0.
		return rpm <= 0f ? 0f : quantize2(pool().remainder()) / rpm;
	}

	/** What this boiler drives with: the output fraction of its pressure. */
	public float drivePressure() {
		return outputFraction();
	}

	/** Display only: the fire fraction (0 out … 1 full), for the firebox block's visual intensity. */
	public float getDisplayFire() {
		return dispFire;
	}

	private boolean tickPressure(boolean fed, boolean watered) {
		float burst = (float) (double) LoconauticsConfig.BURST_PRESSURE.get();
		SafetyValveBlockEntity valve = safetyValve();
		if (valve != null) {
			// The valve is told every tick that it is still connected, and whether there is
			// pressure to vent.
			valve.boilerSeen();
			valve.setVenting(steamPressure > 0f);
		}
		// A smart valve also gets pressure as a fraction of burst.
		if (valve instanceof SmartSafetyValveBlockEntity smart)
			smart.updateFromBoiler(burst <= 0f ? 0f : steamPressure / burst);
		// Fed rise is the configured rise times temperature cap, draft choke, warmth efficiency,
		// master fraction and the low-water boost. Example with all factors at 1 and a half-full
		// tank: 1.5 × the configured rise. Unfed, coastRise applies instead.
		float rise = fed ? (float) (double) LoconauticsConfig.PRESSURE_RISE_PER_TICK.get() * structure.temperatureCap()
				* draftChoke() * warmthEfficiency() * masterFraction()
				* (1f + LOW_WATER_RISE_BOOST * lowWater(waterTank.getFluidAmount(), waterTank.getCapacity()))
				: coastRise(watered);
		float vent = PRESSURE_VENT_PER_TICK * valveOpening();
		// Idle bleed applies only when unfed and shrinks as the boiler warms: none at full warmth,
		// full bleed when cold.
		float bleed = fed ? 0f : idleBleed() * (1f - temperatureFraction());
		float draw = poolDraw() + bogeyTrim(burst);
		// Venting is recorded only up to the pressure actually present, so ventedFraction never
		// reports venting steam that did not exist.
		lastVented = Math.min(vent, steamPressure + rise);
		steamPressure = Math.max(0f, steamPressure + rise - vent - bleed - draw);
		// Reaching burst pressure resets pressure, fails the boiler and grants the burst
		// advancement to players at this position.
		if (steamPressure >= (float) (double) LoconauticsConfig.BURST_PRESSURE.get()) {
			steamPressure = 0f;
			fail(worldPosition, FailureCause.OVERPRESSURE);
			if (level instanceof ServerLevel sl) TrainAdvancements.boilerBurst(sl, worldPosition);
			return true;
		}
		return false;
	}

	private float coastRise(boolean watered) {
		// The ceiling is the warmth fraction. Example at warmth 0.5: pressure gains twice the
		// configured rise × 0.5 each tick until it reaches 0.5, then stops.
		float ceiling = temperatureFraction();
		if (!watered || steamPressure >= ceiling) return 0f;
		float rise = (float) (double) LoconauticsConfig.PRESSURE_RISE_PER_TICK.get();
		return rise * COAST_RISE_MULTIPLIER * ceiling;
	}

	/** Last tick's valve venting as a fraction of a full vent. */
	private float ventedFraction() {
		// A full vent is defined as 2.5 × the configured rise; venting is reported against that,
		// capped at 1.
		float full = (float) (double) LoconauticsConfig.PRESSURE_RISE_PER_TICK.get() * POOL_DRAW_MULTIPLIER;
		return full <= 0f ? 0f : Math.min(1f, lastVented / full);
	}

	/** Total steam leaving the pressure: the larger of turbine draw and relief venting. */
	private float steamLeavingNow() {
		// Example: output 0.6, vented 0.2 and pool usage 0.5 give max(0.6, 0.2) × 1.5 = 0.9. This
		// value sizes the water draw and the run-out estimates.
		return Math.max(outputFraction(), ventedFraction()) * (1f + poolUsedFraction());
	}

	/** Fraction of the boiler's pooled capacity carrying load right now (drive + bogey demand). */
	private float poolUsedFraction() {
		// Turbine load is suOutput scaled by the network stress ratio clamped to 0…1; bogey demand
		// is added inside BoilerPool.
		float outputUsed = suOutput() * Math.max(0f, Math.min(1f, lastStressRatio));
		return new BoilerPool(poolMax(), bogeyDemand(), outputUsed).usedFraction();
	}

	/** While bogeys draw steam, eases pressure above the target point back down. */
	private float bogeyTrim(float burst) {
		if (pool().bogeyDraw() <= 0f) return 0f;
		// Example at burst 1.0 and pressure 0.8: the excess is 0.1, 5% of it is 0.005, capped to
		// 0.0008 per tick. At or below 0.7 the trim is 0.
		float excess = steamPressure - BOGEY_TARGET_PRESSURE * burst;
		return Math.max(0f, Math.min(excess * BOGEY_TRIM_EASE, BOGEY_TRIM_PER_TICK));
	}

	/** Pressure drawn by driven output: proportional to the pooled capacity carrying load. */
	private float poolDraw() {
		float rise = (float) (double) LoconauticsConfig.PRESSURE_RISE_PER_TICK.get();
		// Example: with the pool fully used, each tick draws 2.5 × the configured rise, more than
		// a fed fire adds at base factors.
		return rise * poolUsedFraction() * POOL_DRAW_MULTIPLIER;
	}

	private static float lowWater(int amount, int capacity) {
		// Returns 0 for a full tank and 1 for an empty one; for example 3000 of 4000 mB gives
		// 0.25. Zero capacity gives 0.
		if (capacity <= 0) return 0f;
		return 1f - Math.min(1f, Math.max(0, amount) / (float) capacity);
	}

	private float idleBleed() {
		// A boiler with no takeoff and no safety valve loses no pressure while idle.
		boolean canLose = structure != null && (structure.hasTakeoff() || structure.hasSafetyValve() || hasBoundValve());
		return canLose ? PRESSURE_IDLE_BLEED_PER_TICK : 0f;
	}

	/** Cached optional step ("add_safety_valve") or {@code null} — same string the goggle shows. */
	public @Nullable String optionalStepKey() {
		return dispOptionalStep == null || dispOptionalStep.isEmpty() ? null : dispOptionalStep;
	}

	private void forceCold() {
		// Runs every tick while the structure is invalid: pressure bleeds off, the fire is put
		// out, waste gas vents and the display keeps refreshing.
		steamPressure = Math.max(0f, steamPressure - idleBleed());
		lastBurning = false;
		ignited = false;
		ventWasteGas();
		tickDisplay();
		// Once already cold with no warmth, it returns here, so it does not re-save and re-sync
		// every tick.
		if (boilerState == BoilerState.COLD && warmupTicks == 0) return;
		boilerState = BoilerState.COLD;
		warmupTicks = 0;
		updateLit(false);
		setChanged();
		sendData();
	}

	public void setScheduleSignal(int signal) {
		// Values outside 0–15 are clamped; an unchanged value does nothing, and a change only
		// marks the entity dirty.
		int clamped = Mth.clamp(signal, 0, 15);
		if (clamped == scheduleSignal) return;
		scheduleSignal = clamped;
		setChanged();
	}

	/** 0-15 master: the strongest of the schedule signal, the panel drive bus and redstone at any firebox. */
	private int masterSignal() {
		// The panel bus report is rounded to a whole signal level, and each firebox block's
		// strongest neighbour redstone also competes.
		int driven = Math.max(scheduleSignal, Math.round(PanelDriveBus.report(level, worldPosition, 0f)));
		if (structure != null) for (BlockPos pos : structure.fireboxPositions())
			driven = Math.max(driven, level.getBestNeighborSignal(pos));
		return Mth.clamp(driven, 0, 15);
	}
	private float masterFraction() {
		// The 0–15 master is turned into a fraction by SignalSpeed with the configured banked-burn
		// fraction; this fraction scales pressure rise, fuel burn and the flame display.
		return SignalSpeed.fractionWithBank(masterSignal(),
				(float) (double) LoconauticsConfig.BANKED_BURN_FRACTION.get());
	}

	private float burnRate() {
		// Burn ticks spent per game tick. Example: half the pool in use, burn multiplier 1, master
		// 1, scale 1 gives 1.5.
		return (1f + poolUsedFraction()) * structure.burnMultiplier() * masterFraction()
				* (float) (double) LoconauticsConfig.BURN_RATE_SCALE.get();
	}

	private boolean consumeFuel() {
		// An unlit boiler neither burns nor counts as burning, even with fuel loaded.
		if (!ignited) { lastBurning = false; return false; }
		lastBurnRate = burnRate();
		lastBurning = burnFuel(lastBurnRate);
		setChanged();
		return lastBurning;
	}

	private boolean burnFuel(float left) {
		boolean burned = false;
		// Spends the tick's burn across items. Example at rate 1.5 with 1.0 left: it spends 1.0,
		// takes a new item (say 1600), spends 0.5, and 1599.5 remains.
		while (left > 0f) {
			if (burnTimeRemaining > 0f) {
				float spend = Math.min(left, burnTimeRemaining);
				burnTimeRemaining -= spend;
				left -= spend;
				burned = true;
			} else {
				int slot = firstFuelSlot();
				// With no fuel left the fire goes out part way through the tick; time already
				// spent still counts as burning.
				if (slot < 0) { ignited = false; break; }
				burnTimeRemaining = takeFuel(slot);
			}
		}
		// The fire also goes out as soon as the last item's time hits zero, even if this tick was
		// fully covered.
		if (burnTimeRemaining <= 0f && firstFuelSlot() < 0) ignited = false;
		return burned;
	}

	private int takeFuel(int slot) {
		ItemStack stack = inventory.getStackInSlot(slot);
		// Burn time, grade and container remainder are read while the slot still holds the item,
		// before one is extracted.
		int seconds = stack.getBurnTime(RecipeType.SMELTING);
		burningGrade = FuelGrades.of(stack);
		// Container remainders are dropped above the firebox, not kept in the inventory.
		ItemStack residue = stack.getCraftingRemainingItem();
		inventory.extractItem(slot, 1, false);
		spill(residue);
		return seconds > 0 ? seconds : DEFAULT_BURN_TICKS;
	}

	@Nullable
	private BoilerWaterSource socket() {
		if (structure == null || structure.injectorPos() == null) return null;
		BlockEntity be = level.getBlockEntity(structure.injectorPos());
		// The injector's block entity may be a water source itself or be adapted through the
		// hullsteel socket bridge; anything else gives null.
		if (be instanceof BoilerWaterSource s) return s;
		return be == null ? null : HullsteelSocketBridge.waterSource(be);
	}

	@Nullable
	private BoilerWaterSource water() {
		return structure == null ? null : tankSource;
	}

	private void drainInlets() {
		// Counts down the inflow window that drives the water gauge jitter and hides the run-out
		// estimate.
		if (inflowCooldown > 0) inflowCooldown--;
		refillTank();
	}

	private void refillTank() {
		if (structure == null) return;
		// One room budget is shared in order: connectors first, each drained up to what is still
		// free, then the injector.
		int room = waterTank.getSpace();
		if (room <= 0) return;
		for (BlockPos pos : structure.connectorPositions()) {
			if (room <= 0) break;
			if (level.getBlockEntity(pos) instanceof BarrelConnectorBlockEntity connector)
				room -= acceptWater(connector.drainBuffer(room));
		}
		BoilerWaterSource g = socket();
		// The injector is asked only for whatever room the connectors left.
		if (g != null && room > 0) acceptWater(g.drawWater(room));
	}

	/** Fills the tank with incoming water and restarts the inflow cooldown; returns the amount taken. */
	private int acceptWater(int mb) {
		if (mb <= 0) return 0;
		// Any accepted inflow restarts a 20-tick window.
		inflowCooldown = 20;
		return waterTank.fill(new FluidStack(Fluids.WATER, mb), IFluidHandler.FluidAction.EXECUTE);
	}

	public FluidTank getWaterTank() {
		return waterTank;
	}

	/** Push entry for hoses: fills the tank and restarts the inflow cooldown. */
	public int fillFromHose(FluidStack stack, IFluidHandler.FluidAction action) {
		if (structure == null || stack.getFluid() != Fluids.WATER) return 0;
		int filled = waterTank.fill(stack, action);
		// A simulated fill reports the amount but does not restart the inflow window.
		if (filled > 0 && action.execute()) inflowCooldown = 20;
		return filled;
	}

	private boolean drawWater() {
		BoilerWaterSource g = water();
		if (g == null) { lastWaterDrawn = 0; return false; }
		float perTick = WATER_PER_BODY_PER_TICK;
		float steamLeaving = steamLeavingNow();
		// Example: boiler capacity 4 and steam leaving 0.9 want round(4 × 2 × 0.9 × ...) =
		// round(7.2) = 7 mB. Of that, (int)(7 × 0.65) = 4 mB goes back to the tank, so 3 mB is
		// spent.
		int wanted = Math.round(structure.boilerCapacity() * perTick * steamLeaving);
		// With nothing to draw, the boiler counts as watered as long as any water is present.
		if (wanted <= 0) { lastWaterDrawn = 0; return g.getWaterAmount() > 0; }
		int drawn = g.drawWater(wanted);
		lastWaterDrawn = drawn;
		// Wanting water but getting none means the boiler is dry this tick.
		if (drawn <= 0) return false;
		float recycle = WATER_RECYCLE_FRACTION;
		g.returnWater((int) (drawn * recycle));
		return true;
	}

	private int warmupTarget() {
		int sizeLevels = structure == null ? 0 : structure.sizeLevels();
		// The target grows with the structure's size levels; base and per-level ticks come from
		// config.
		return BoilerLevel.warmupTicks(sizeLevels,
				LoconauticsConfig.WARMUP_TICKS.get(),
				LoconauticsConfig.WARMUP_PER_SIZE_LEVEL_TICKS.get());
	}

	private void tickStateMachine(boolean burning, boolean watered) {
		BoilerState before = boilerState;
		int target = warmupTarget();
		boolean fed = burning && watered;
		switch (boilerState) {
			// Entering WARMING adds no warmth that tick; warmth starts building on the next fed
			// tick.
			case COLD -> {
				if (fed) boilerState = BoilerState.WARMING;
			}
			case WARMING -> {
				if (fed) {
					warmupTicks = Math.min(target, warmupTicks + 1);
					if (warmupTicks >= target) boilerState = BoilerState.HOT;
				} else if (burning || watered) {
					// Losing only one of fuel or water moves to STARVED and keeps the warmth;
					// losing both cools by one tick.
					boilerState = BoilerState.STARVED;
				} else coolDown();
			}
			case HOT -> {
				if (!fed) boilerState = BoilerState.STARVED;
			}
			// From STARVED, fire alone keeps adding warmth up to the target, water alone cools
			// like nothing, and both together return to WARMING.
			case STARVED -> {
				if (fed) boilerState = BoilerState.WARMING;
				else if (burning) warmupTicks = Math.min(target, warmupTicks + 1);
				else coolDown();
			}
		}
		if (boilerState != before) { setChanged(); sendData(); }
	}

	private void coolDown() {
		// Warmth drops by one per tick; at zero the boiler is COLD.
		warmupTicks = Math.max(0, warmupTicks - 1);
		if (warmupTicks == 0) boilerState = BoilerState.COLD;
	}

	public float outputFraction() {
		if (structure == null) return 0f;
		// Pressure is read as a fraction capped at 1 and then limited by the structure's
		// temperature cap.
		float raw = Math.min(1f, steamPressure);
		return Math.min(raw, structure.temperatureCap());
	}

	private float draftChoke() {
		// Example with a cap of 200: 50 waste gas gives 0.75, and a full cap gives 0, which stops
		// fed pressure rise.
		float max = LoconauticsConfig.DRAFT_CHOKE_TICKS.get();
		return Math.max(0f, 1f - wasteGas / max);
	}

	public static float quantize2(float su) {
		// Rounds to the nearest even value, halves upward: 65 gives 66 and 67 gives 68.
		return Math.round(su / 2f) * 2f;
	}

	public float shaftRpm() {
		if (structure == null) return 0f;
		float frac = outputFraction();
		if (frac <= 0f) return 0f;
		// Example at output 0.5 and regulator 1: 4 + 124 × 0.5 = 66 RPM.
		float range = TAKEOFF_MAX_RPM - TAKEOFF_MIN_RPM;
		return quantize2((TAKEOFF_MIN_RPM + range * frac) * takeoffRegulator());
	}

	private float takeoffRegulator() {
		if (structure == null || structure.takeoffPos() == null) return 1f;
		// Without a takeoff, or with a different block entity there, the regulator is 1.
		return level.getBlockEntity(structure.takeoffPos()) instanceof SteamTakeoffBlockEntity s ? s.regulator() : 1f;
	}

	public int remainingSeconds() {
		// Zero with no structure or before any burn rate has been recorded.
		if (structure == null || lastBurnRate <= 0f) return 0;
		float queued = 0f;
		for (int i = 0; i < inventory.getSlots(); i++) {
			ItemStack fuel = inventory.getStackInSlot(i);
			if (isFuel(fuel)) queued += fuel.getBurnTime(RecipeType.SMELTING) * (float) fuel.getCount();
		}
		float totalTicks = burnTimeRemaining + queued;
		// Example: 1600 burn ticks left plus 3200 queued at rate 2 gives 2400 ticks, or 120
		// seconds.
		int byFuel = Math.round(totalTicks / lastBurnRate / 20f);
		int byWater = waterSecondsLeft();
		// Whichever runs out first, fuel or water, limits the estimate; an unknown water time
		// leaves the fuel time.
		return byWater < 0 ? byFuel : Math.min(byFuel, byWater);
	}

	/** Seconds until the water runs out at the current draw; -1 while refilling or when nothing is drawn. */
	private int waterSecondsLeft() {
		BoilerWaterSource g = water();
		if (g == null || inflowCooldown > 0) return -1;
		float steamLeaving = steamLeavingNow();
		// only the share that is not returned to the tank is spent
		float net = structure.boilerCapacity() * WATER_PER_BODY_PER_TICK * steamLeaving
				* (1f - WATER_RECYCLE_FRACTION);
		// Zero net use means no estimate; -1 tells remainingSeconds to ignore water.
		if (net <= 0f) return -1;
		// Example: capacity 4 and steam leaving 0.9 spend 4 × 2 × 0.9 × 0.35 = 2.52 mB a tick, so
		// 5000 mB lasts about 1984 ticks, or 99 seconds.
		return Math.round(g.getWaterAmount() / net / 20f);
	}

	public static String formatTime(int totalSeconds) {
		// Example: 3725 gives "1h 02m 05s", 65 gives "1m 05s" and 7 gives "7s". Minutes and
		// seconds are zero-padded only after a larger unit.
		int seconds = totalSeconds;
		int minutes = seconds / 60;
		int hours = minutes / 60;
		seconds = Math.floorMod(seconds, 60);
		minutes = Math.floorMod(minutes, 60);
		StringBuilder out = new StringBuilder();
		if (hours > 0) out.append(hours).append("h ");
		if (minutes < 10 && hours > 0) out.append('0');
		if (minutes > 0 || hours > 0) out.append(minutes).append("m ");
		if (seconds < 10 && (minutes > 0 || hours > 0)) out.append('0');
		return out.append(seconds).append('s').toString();
	}

	public float temperatureFraction() {
		int target = warmupTarget();
		// A warmup target of zero reads as cold.
		return target <= 0 ? 0f : warmupTicks / (float) target;
	}

	/** Warmth fraction at which water boils, from the configured ambient and working temperatures. */
	private static float boilingFraction() {
		double tAmb = LoconauticsConfig.AMBIENT_TEMPERATURE_C.get();
		double tMax = LoconauticsConfig.WORKING_TEMPERATURE_C.get();
		// A working temperature at or below boiling makes water boil at any warmth.
		if (tMax <= BOILING_C) return 0f;
		// Squared ratio. Example: ambient 20 °C and working 180 °C give (80 / 160)² = 0.25.
		double ratio = Math.max(0.0, (BOILING_C - tAmb) / (tMax - tAmb));
		return (float) (ratio * ratio);
	}

	private float warmthEfficiency() {
		float boil = boilingFraction();
		float t = temperatureFraction();
		// Below the boiling warmth the fire makes no pressure at all.
		if (t < boil) return 0f;
		if (boil >= 1f) return 1f;
		// Example: boil point 0.25 and warmth 0.625 give above 0.5, so efficiency 0.15 + 0.425 =
		// 0.575. Full warmth gives 1.
		float above = Math.min(1f, (t - boil) / (1f - boil));
		return COLD_FIRE_EFFICIENCY + 0.85f * above;
	}

	/** Displayed steam temperature: ambient up to working by warmth, hotter when water runs low, plus jitter. */
	public float steamTemperatureCelsius() {
		double tAmb = LoconauticsConfig.AMBIENT_TEMPERATURE_C.get();
		double tMax = LoconauticsConfig.WORKING_TEMPERATURE_C.get();
		// Square root of warmth, so the reading climbs fast early. Example: ambient 20, working
		// 180, warmth 0.25 give 100 °C with a full tank, and 110 °C at half a tank (factor 1.125).
		double progress = Math.sqrt(Math.max(0f, temperatureFraction()));
		// Uses the cached display water, so the client can compute it from synced values.
		double empty = 1.0 + LOW_WATER_HEAT_SHARE * lowWater(dispWater, dispWaterCapacity);
		return (float) (tAmb + (tMax - tAmb) * progress * empty) + dispTemperatureJitter;
	}

	/** ± random wobble (in °C), amplitude tracking warmth so the gauge is still when cold and restless when hot. */
	private float rollTemperatureJitter() {
		float amp = TEMPERATURE_JITTER_C;
		if (amp <= 0f || level == null) return 0f;
		// At full warmth the wobble reaches at most ±10 °C; when cold it is zero.
		float signed = level.random.nextFloat() - level.random.nextFloat(); // triangular in (-1,1), peaked at 0
		return signed * amp * temperatureFraction();
	}

	/** ± wobble for the water gauge, alive only while water is in the tank and the feed is flowing. */
	private float rollWaterJitter() {
		float amp = WATER_JITTER_MB;
		if (amp <= 0f || level == null) return 0f;
		// No wobble with an empty tank or once the 20-tick inflow window has run out.
		if (dispWater <= 0 || inflowCooldown <= 0) return 0f;
		float signed = level.random.nextFloat() - level.random.nextFloat();
		return signed * amp * temperatureFraction();
	}

	/** The gauge's temperature text in the configured unit. */
	public static String formattedTemperature(FireboxBlockEntity host) {
		float c = host.steamTemperatureCelsius();
		return format(c);
	}

	private static String format(float c) {
		// Example: 100 °C reads "212 F", "373 K" or "100 C", rounded to whole degrees.
		return switch (LoconauticsConfig.TEMPERATURE_UNIT.get()) {
			case FAHRENHEIT -> String.format(Locale.ROOT, "%.0f F", c * 9f / 5f + 32f);
			case KELVIN     -> String.format(Locale.ROOT, "%.0f K", c + 273.15f);
			case CELSIUS    -> String.format(Locale.ROOT, "%.0f C", c);
		};
	}

	/** Coarse, unit-independent read that rides next to the number. */
	public String temperatureFeelKey() {
		float t = temperatureFraction();
		// Thresholds on warmth fraction: below 0.33 cold, below 0.66 warm, otherwise hot.
		if (t < 0.33f) return "cold";
		if (t < 0.66f) return "warm";
		return "hot";
	}

	public float maxPossibleSu() {
		if (structure == null) return 0f;
		// suPerRpm times the maximum RPM gives the pool at full pressure for the current fuel
		// grade.
		return suPerRpm() * TAKEOFF_MAX_RPM;
	}

	/** Grade whose band the boiler is burning now (falls back to the next fuel's grade for the idle display). */
	private FuelGrade fireGrade() {
		// Burning fuel sets the grade; an idle boiler uses the next fuel's grade, and with no fuel
		// the last burned grade.
		if (burnTimeRemaining > 0f) return burningGrade;
		if (firstFuel().isEmpty()) return burningGrade;
		return FuelGrades.of(firstFuel());
	}

	/** SU the boiler would supply per RPM at full output, for the current fire. */
	public float suPerRpm() {
		if (structure == null) return 0f;
		// Uses pressure 1 rather than the present output, so this is the full-output rate spread
		// over TAKEOFF_MAX_RPM.
		return BoilerLevel.poolSu(structure.level(fireGrade()),
				(float) (double) LoconauticsConfig.SU_PER_LEVEL.get(), 1f) / TAKEOFF_MAX_RPM;
	}

	public int getWaterCapacity() {
		return Math.max(0, dispWaterCapacity);
	}

	public boolean isDisplayValid() {
		return dispValid;
	}

	/** Pressure as a fraction of burst, cached for the display. */
	public float getDisplayPressure() { return dispPressure; }
	public float getDisplayMaxSu() { return dispMaxSu; }
	public boolean isIgnited() { return ignited; }

	public int getDisplayLevel() { return dispLevel; }
	public int getDisplayMaxLevel() { return dispMaxLevel; }

	public float getDisplayBogeyDemand() { return dispBogeyDemand; }

	public float getDisplaySu() {
		return dispSu;
	}

	public float getDisplayRpm() {
		return dispRpm;
	}

	public float getDisplayEfficiency() {
		return dispEfficiency;
	}

	/** Displayed water with jitter, clamped to the cached capacity. */
	public int getDisplayWater() {
		int capacity = getWaterCapacity();
		// Example: 3950 mB plus a +120 wobble at 4000 capacity shows 4000; the result never leaves
		// 0…capacity.
		return Math.max(0, Math.min(capacity, Math.round((float) dispWater + dispWaterJitter)));
	}

	public int getDisplayRemaining() {
		return dispRemainingSeconds;
	}

	public int getDisplayWasteGas() {
		return dispWasteGas;
	}

	public float getLastStressRatio() {
		return lastStressRatio;
	}

	public double getLastTrainMass() {
		return lastTrainMass;
	}

	public boolean onATrain() {
		// Only NO_TRAIN or another negative mass counts as not on a train.
		return lastTrainMass >= 0;
	}

	public float getSubLevelSpeed() { return lastSubSpeed; }

	public boolean inSubLevel() { return inSubLevel; }

	public float suOutput() {
		if (structure == null) return 0f;
		// Roughly the pool remainder rounded to even, since it multiplies SU per RPM back by the
		// same RPM.
		return quantize2(outputSuPerRpm() * shaftRpm());
	}

	private void tickWasteGas(boolean burning) {
		// Without a stack, closed doors build waste gas by 1 per tick up to the cap, and open
		// doors clear it by 6. Otherwise it vents by 2 per tick.
		if (burning && !hasStack()) {
			// Door state is polled only here, so players are scanned only while the fire burns
			// without a stack.
			if (doorsOpen()) wasteGas = Math.max(0, wasteGas - DOOR_FUME_RELEASE);
			else wasteGas = Math.min(wasteGas + 1, LoconauticsConfig.DRAFT_CHOKE_TICKS.get());
		} else ventWasteGas();
	}

	/** Doors count as open when toggled open or while someone nearby holds fuel; rechecked every few ticks. */
	private boolean doorsOpen() {
		// The scan result is reused for DOOR_CHECK_TICKS ticks between fresh player searches.
		if (--doorCheck <= 0) {
			doorCheck = DOOR_CHECK_TICKS;
			doorsOpenNow = manualDoorsOpen || stoker() != null;
		}
		return doorsOpenNow;
	}

	private void ventWasteGas() {
		// Clears 2 per tick, never below zero.
		wasteGas = Math.max(0, wasteGas - 2);
	}

	private void tickDisplay() {
		// The cooldown starts at zero, so the first call refreshes at once; after that it runs
		// once per DISPLAY_TICKS.
		if (--displayCooldown > 0) return;
		displayCooldown = DISPLAY_TICKS;
		// The train summary syncs first, so spent fuel and water it reports are taken before the
		// values below are read.
		syncTrainSummary();
		BoilerWaterSource waterSrc = water();
		dispValid = structure != null;
		dispSu = suOutput();
		dispRpm = shaftRpm();
		dispEfficiency = structure == null ? 0f : Math.min(1f, structure.heatRatio()) * warmthEfficiency();
		dispOverfired = structure != null && structure.isOverfired();
		dispWater = waterSrc == null ? 0 : waterSrc.getWaterAmount();
		dispWasteGas = wasteGas;
		dispStep = computeNextStep();
		dispOptionalStep = computeOptionalStep();
		dispRemainingSeconds = remainingSeconds();
		dispTemperatureJitter = rollTemperatureJitter();
		float burst = (float) (double) LoconauticsConfig.BURST_PRESSURE.get();
		dispPressure = burst <= 0f ? 0f : steamPressure / burst;
		dispMaxSu = maxPossibleSu();
		dispBogeyDemand = bogeyDemand();
		// The fire fraction follows the master signal only while fuel actually burned last tick.
		dispFire = lastBurning ? masterFraction() : 0f;
		dispNoStack = structure != null && !structure.hasStack();
		dispWaterCapacity = structure == null ? 0 : structure.waterCapacity();
		dispSizeLevels = structure == null ? 0 : structure.sizeLevels();
		dispFireLevels = structure == null ? 0 : structure.fireLevels(fireGrade());
		dispLevel = structure == null ? 0 : structure.level(fireGrade());
		dispMaxLevel = LoconauticsConfig.BOILER_MAX_LEVEL.get();
		dispBogeys = !bogeyDemands.isEmpty();
		// The takeoff and smokestack are fed only at display rate, not every tick.
		pushTakeoff();
		pushSmokestack();
		setChanged();
		sendData();
	}

	private void syncTrainSummary() {
		// Only a boiler in a server sub-level registered as a train takes part.
		if (!(Sable.HELPER.getContaining(this) instanceof ServerSubLevel sub)) return;
		SableTrain train = SableTrainRegistry.bySubLevel(sub.getUniqueId());
		if (train == null) return;
		// A train with no boiler bogey has its summary cleared.
		boolean hasBogey = !SubLevelBlocks.findAll(sub, BoilerBogeyBlockEntity.class).isEmpty();
		if (!hasBogey) { train.setBoilerSummary(null); return; }
		BoilerSummary old = train.boilerSummary();
		if (old != null) {
			long away = old.ticksAway(level.getGameTime());
			// Away time not covered by burning counts as cooling time.
			float cooled = away - old.burnedTicks();
			if (old.hasSpent())
				applySpent(old.takeSpentFuel(), old.takeSpentWater());
			// Cooling is applied only if the old summary was stamped more than AWAY_TICKS ago with
			// the fire out.
			if (away > AWAY_TICKS && old.fireOut())
				coolWhileAway(cooled);
		}
		// The new summary holds ignition, burn ticks left, burn rate, water held, net water per
		// tick and whether bogeys overdraw the pool, stamped with the current game time.
		BoilerSummary fresh = new BoilerSummary(
				ignited, fuelLeft(), lastBurnRate, water() == null ? 0 : water().getWaterAmount(),
				netWaterPerTick(), pool().bogeysOverdrawn());
		fresh.stamp(level.getGameTime());
		train.setBoilerSummary(fresh);
		// The stop alert is checked against the fresh summary and the current pressure.
		BoilerStopAlert.check(train, BoilerStopAlert.rake(train), fresh, steamPressure);
	}

	private void coolWhileAway(float ticks) {
		// Nothing to cool when no ticks passed or the boiler is already cold.
		if (ticks <= 0f || warmupTicks <= 0) return;
		warmupTicks = Math.max(0, warmupTicks - Math.round(ticks));
		if (warmupTicks == 0) boilerState = BoilerState.COLD;
		// Pressure is capped at the lowered warmth fraction. Example: warmup 300 of 600 cooled by
		// 120 leaves 180 of 600, so pressure is capped at 0.3.
		steamPressure = Math.min(steamPressure, temperatureFraction());
		setChanged();
	}

	private float fuelLeft() {
		// Burn ticks left in total: the current item plus every queued fuel stack at full burn
		// time.
		float queued = 0f;
		for (int i = 0; i < inventory.getSlots(); i++) {
			ItemStack f = inventory.getStackInSlot(i);
			if (isFuel(f)) queued += f.getBurnTime(RecipeType.SMELTING) * (float) f.getCount();
		}
		return burnTimeRemaining + queued;
	}

	private float netWaterPerTick() {
		if (structure == null) return 0f;
		float steamLeaving = steamLeavingNow();
		// Matches the net water use in waterSecondsLeft, without converting to seconds.
		return structure.boilerCapacity() * WATER_PER_BODY_PER_TICK * steamLeaving * (1f - WATER_RECYCLE_FRACTION);
	}

	private void applySpent(float fuel, int water) {
		// Spending the reported fuel can put the fire out if it runs dry.
		burnFuel(fuel);
		BoilerWaterSource waterSrc = water();
		if (waterSrc != null && water > 0) waterSrc.drawWater(water);
		setChanged();
	}

	private boolean hasStack() {
		return structure != null && structure.hasStack();
	}

	private void pushSmokestack() {
		BlockPos base = structure == null ? null : structure.stackPos();
		if (base == null) return;
		BlockState baseState = level.getBlockState(base);
		// A slanted stack base gives a lean direction, and each step up follows it.
		Direction lean = baseState.hasProperty(SlantSide.SLANT)
				? baseState.getValue(SlantSide.SLANT).lean() : null;
		List<BlockPos> column = new ArrayList<>();
		column.add(base);
		BlockPos top = base;
		// Climbs while blocks carry the smokestack tag, up to the stack's maximum height and one
		// below the build limit.
		while (column.size() < SmokestackBlock.maxHeight() && top.getY() < level.getMaxBuildHeight() - 1
				&& level.getBlockState(SmokestackBlock.stepUp(top, lean)).is(BoilerTags.SMOKESTACK)) {
			top = SmokestackBlock.stepUp(top, lean);
			column.add(top);
		}
		int warmth = Math.round(temperatureFraction() * 15);
		// Burning gives at least power 1; a cold fire with pressure left gives plain warmth.
		// Example: warmth 0.5 gives round(7.5) = 8.
		int power = lastBurning ? Math.max(1, warmth) : steamPressure > 0f ? warmth : 0;
		for (BlockPos at : column) {
			if (level.getBlockEntity(at) instanceof SmokestackBlockEntity stack) {
				stack.setBoilerDriven(true);
				// Every stack block is marked boiler-driven and coloured, but only the top one
				// gets power.
				stack.setPower(at.equals(top) ? power : 0);
				stack.setColor(smokeColor());
			}
		}
	}

	private int smokeColor() {
		// A warm boiler that is not burning shows cooling steam whatever its state.
		if (!lastBurning && warmupTicks > 0) return COOLING_STEAM_COLOR;
		return switch (boilerState) {
			case COLD -> 2104344;
			case WARMING, HOT -> blendSmoke(warmthEfficiency());
			case STARVED -> 3814448;
		};
	}

	/** Blends dark smoke toward light smoke by {@code t}, per colour channel. */
	private static int blendSmoke(float t) {
		int dark = 2104344, light = 15790320, out = 0;
		// Mixes the red, green and blue channels separately; t = 0 gives the dark colour and t = 1
		// the light one.
		for (int shift = 16; shift >= 0; shift -= 8) {
			int a = (dark >> shift) & 0xFF, b = (light >> shift) & 0xFF;
			int channel = Math.round(a + (b - a) * t);
			out |= channel << shift;
		}
		return out;
	}

	private void pushTakeoff() {
		if (structure == null || structure.takeoffPos() == null) return;
		// The takeoff receives both shaft RPM and SU per RPM.
		if (level.getBlockEntity(structure.takeoffPos()) instanceof SteamTakeoffBlockEntity takeoff)
			takeoff.supply(shaftRpm(), outputSuPerRpm());
	}

	private boolean tickFailure(boolean watered) {
		// Only a warm boiler is at risk; dry ticks build by 1 while exposed and fall by 2
		// otherwise, so recovery is twice as fast.
		boolean exposed = !watered && warmupTicks > 0;
		dryTicks = exposed ? dryTicks + 1 : Math.max(0, dryTicks - 2);
		// Crossing the configured limit fails the boiler, and the rest of the tick is skipped.
		if (dryTicks >= LoconauticsConfig.CROWN_SHEET_TICKS.get()) {
			fail(worldPosition, FailureCause.CROWN_SHEET);
			return true;
		}
		return false;
	}

	private void announceFailure(BlockPos pos, FailureCause cause) {
		if (!(level instanceof ServerLevel sl)) return;
		Component message = Component.translatable("loconautics.boiler.failed",
						Component.translatable(cause.chatKey()).withStyle(ChatFormatting.RED))
				.withStyle(ChatFormatting.GOLD)
				.append(Component.literal(" "))
				.append(Component.translatable(cause.fixKey()).withStyle(ChatFormatting.GRAY));
		// Players within 64 blocks of the boiler get the message (squared distance below 4096).
		for (ServerPlayer player : sl.players())
			if (player.blockPosition().distSqr(pos) < 64.0 * 64.0) player.sendSystemMessage(message);
	}

	private void fail(BlockPos pos, FailureCause cause) {
		// A failure keeps the fuel inventory and water, but the current item's burn time, all
		// warmth and pressure are lost, and the fire is put out.
		announceFailure(pos, cause);
		lastFailure = cause;
		steamPressure = 0f;
		dryTicks = 0;
		warmupTicks = 0;
		boilerState = BoilerState.COLD;
		ignited = false;
		burnTimeRemaining = 0f;
		updateLit(false);
		setChanged();
		sendData();
	}

	private void readSubLevelSpeed() {
		SubLevel sub = Sable.HELPER.getContaining(this);
		inSubLevel = sub != null;
		if (sub == null) { lastSubSpeed = 0f; return; }
		// The block centre is used so the speed follows this block's motion, including rotation of
		// the sub-level.
		Vector3d base = new Vector3d(
				worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5);
		// Speed from how far this block moved between the last and current pose, in blocks per second.
		Vector3d nowPos = sub.logicalPose().transformPosition(base, new Vector3d());
		Vector3d lastPos = sub.lastPose().transformPosition(base, new Vector3d());
		// Distance moved between last and current pose × 20 ticks gives blocks per second.
		lastSubSpeed = (float) (nowPos.sub(lastPos).length() * 20.0);
	}

	private void readAxle() {
		lastStressRatio = readNetworkStress();
		lastTrainMass = readTrainMass();
	}

	private float readNetworkStress() {
		if (structure == null || structure.takeoffPos() == null) return 0f;
		return level.getBlockEntity(structure.takeoffPos()) instanceof SteamTakeoffBlockEntity take
				? take.networkStressRatio() : 0f;
	}

	private double readTrainMass() {
		// Train mass is only read on the server inside a server sub-level that has a drive source;
		// otherwise NO_TRAIN.
		if (!(level instanceof ServerLevel)) return NO_TRAIN;
		SubLevel sub = Sable.HELPER.getContaining(this);
		if (!(sub instanceof ServerSubLevel ours)) return NO_TRAIN;
		TrainDriveSource source = DriveSources.resolve(ours);
		return source == null ? NO_TRAIN : source.trainMass();
	}

	public @Nullable BlockPos getControllerPos() {
		return controllerPos;
	}

	public void setControllerPos(@Nullable BlockPos pos) {
		// An immutable copy is stored; an unchanged value causes no save or sync.
		BlockPos next = pos == null ? null : pos.immutable();
		if (Objects.equals(controllerPos, next)) return;
		controllerPos = next;
		setChanged();
		sendData();
	}

	public boolean ignite(Player player, ItemStack igniter, InteractionHand hand) {
		// Lighting needs a valid structure, an unlit fire and either burn time left or fuel in a
		// slot.
		if (structure == null || ignited) return false;
		if (burnTimeRemaining <= 0f && firstFuelSlot() < 0) return false;
		ignited = true;
		if (!player.isCreative()) {
			// Outside creative, a damageable lighter loses one durability; anything else uses up
			// one item and returns its container to the player.
			if (igniter.isDamageableItem())
				igniter.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
			else {
				ItemStack residue = igniter.getCraftingRemainingItem();
				igniter.shrink(1);
				if (!residue.isEmpty()) player.getInventory().placeItemBackInInventory(residue);
			}
		}
		playAt(SoundEvents.FLINTANDSTEEL_USE, 1f);
		setChanged();
		sendData();
		return true;
	}

	public boolean insertFuel(Player player, ItemStack stack) {
		if (!isFuel(stack)) return false;
		// The whole held stack is offered and whatever fits is inserted.
		ItemStack one = stack.copy();
		ItemStack rest = ItemHandlerHelper.insertItem(inventory, one, false);
		// Nothing inserted means nothing changes.
		if (rest.getCount() == stack.getCount()) return false;
		// Only survival players lose the inserted part; creative keeps the full stack.
		if (!player.isCreative()) stack.setCount(rest.getCount());
		return true;
	}

	private void resizeFuel(int size) {
		// Example: shrinking from 3 slots to 2 keeps slots 0 and 1 and spills slot 2's stack.
		if (inventory.getSlots() == size) return;
		List<ItemStack> old = new ArrayList<>();
		for (int i = 0; i < inventory.getSlots(); i++) old.add(inventory.getStackInSlot(i));
		inventory.setSize(size);
		for (int i = 0; i < old.size(); i++) {
			ItemStack stack = old.get(i);
			if (stack.isEmpty()) continue;
			if (i < size) inventory.setStackInSlot(i, stack);
			else spill(stack);
		}
		setChanged();
	}

	private void spill(ItemStack stack) {
		if (level == null || stack.isEmpty()) return;
		// Items drop one block above the firebox.
		Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY() + 1, worldPosition.getZ(), stack);
	}

	private int firstFuelSlot() {
		for (int i = 0; i < inventory.getSlots(); i++)
			if (isFuel(inventory.getStackInSlot(i))) return i;
		return -1;
	}

	public ItemStack firstFuel() {
		int slot = firstFuelSlot();
		return slot < 0 ? ItemStack.EMPTY : inventory.getStackInSlot(slot);
	}

	public int fuelCapacity() {
		ItemStack probe = firstFuel();
		// Slot count × stack size, limited by the slot limit; an empty inventory assumes 64.
		// Example: 3 slots of coal give 192.
		int maxSize = Math.min(inventory.getSlotLimit(0), probe.isEmpty() ? 64 : probe.getMaxStackSize());
		return inventory.getSlots() * maxSize;
	}

	public int fuelHeld() {
		int total = 0;
		// Counts every item in the slots, fuel or not.
		for (int i = 0; i < inventory.getSlots(); i++) total += inventory.getStackInSlot(i).getCount();
		return total;
	}

	public void refreshGroup() {
		if (level != null) FireboxGroups.rerender(level, worldPosition);
	}

	private void playAt(SoundEvent sound, float volume) {
		Vec3 sound_pos = Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(worldPosition));
		// A null player plays the sound for everyone nearby, at the position projected out of any
		// sub-level.
		level.playSound(null, sound_pos.x, sound_pos.y, sound_pos.z, sound, SoundSource.BLOCKS, volume, 1f);
	}

	public boolean extinguish() {
		if (!ignited) return false;
		ignited = false;
		// Burn time left in the current item is discarded; queued fuel stays.
		burnTimeRemaining = 0f;
		lastBurning = false;
		playAt(SoundEvents.FIRE_EXTINGUISH, 0.8f);
		setChanged();
		sendData();
		return true;
	}

	public void dropFuel() {
		if (level == null) return;
		List<ItemStack> stacks = new ArrayList<>();
		// Each slot is emptied and its items merged with the same item and components, then
		// dropped in full stacks. Example: two slots of 40 coal drop as 64 and 16.
		for (int i = 0; i < inventory.getSlots(); i++) {
			ItemStack copy = inventory.getStackInSlot(i).copy();
			inventory.setStackInSlot(i, ItemStack.EMPTY);
			if (copy.isEmpty()) continue;
			ItemStack merged = stacks.stream()
					.filter(s -> ItemStack.isSameItemSameComponents(s, copy)).findFirst().orElse(null);
			if (merged == null) stacks.add(copy);
			else merged.grow(copy.getCount());
		}
		for (ItemStack stack : stacks) {
			while (!stack.isEmpty()) spill(stack.split(stack.getMaxStackSize()));
		}
	}

	public void dropOneFuel() {
		int slot = firstFuelSlot();
		if (level == null || slot < 0) return;
		// Drops one item from the first fuel slot, if any.
		spill(inventory.extractItem(slot, 1, false));
	}

	public void parkWaterInBarrels() {
		if (level == null) return;
		// Tank water is split among the tracked barrels in proportion to the capacity each gave.
		// Example: 3000 mB across barrels of 4000 and 2000 gives 2000 and 1000. Rounding down can
		// leave a few mB, which the tank clear then removes.
		int total = trackedCapacity();
		int held = waterTank.getFluidAmount();
		for (var entry : trackedBarrels.entrySet()) {
			if (level.getBlockEntity(entry.getKey()) instanceof BoilerBarrelBlockEntity barrel)
				barrel.storeWater(shareOf(held, entry.getValue(), total));
		}
		// The tank ends empty with no tracked barrels.
		trackedBarrels.clear();
		waterTank.setFluid(FluidStack.EMPTY);
	}

	private void reconcileBarrels() {
		// Barrels still in the structure stay; barrels outside it in unloaded chunks also stay
		// tracked until they load.
		Set<BlockPos> paired = structure == null ? Set.of() : new HashSet<>(structure.boilerPositions());
		int total = trackedCapacity();
		int held = waterTank.getFluidAmount();
		int stripped = 0;
		var it = trackedBarrels.entrySet().iterator();
		while (it.hasNext()) {
			var entry = it.next();
			BlockPos pos = entry.getKey();
			// Each leaving, loaded barrel takes its proportional share of the water.
			if (paired.contains(pos) || !level.isLoaded(pos)) continue;
			// a leaving barrel takes its share of the water: stored in it if still a boiler body, otherwise lost
			int share = shareOf(held, entry.getValue(), total);
			// A block that is no longer a boiler body loses its share; a body with a barrel entity
			// stores it; a body without one is dropped from tracking without taking water.
			if (!level.getBlockState(pos).is(BoilerTags.BOILER_BODY)) {
				stripped += share;
			} else if (level.getBlockEntity(pos) instanceof BoilerBarrelBlockEntity b) {
				b.storeWater(share);
				stripped += share;
			}
			it.remove();
		}
		// The shares are taken out of the tank in one drain.
		if (stripped > 0) waterTank.drain(stripped, IFluidHandler.FluidAction.EXECUTE);
		// Every current body is tracked again with its present capacity, so capacity changes since
		// the last scan are picked up.
		for (BlockPos pos : paired) trackedBarrels.put(pos, BoilerContributions.waterCapacityOf(level.getBlockState(pos)));
		setChanged();
	}

	private int trackedCapacity() {
		int sum = 0;
		for (int v : trackedBarrels.values()) sum += v;
		return sum;
	}

	private static int shareOf(int held, int contribution, int total) {
		// Computed in long so held × contribution cannot overflow. Example: 3000 held, 4000 of
		// 6000 total gives 2000. Zero total gives 0.
		return total <= 0 ? 0 : (int) ((long) held * contribution / total);
	}

	private void reclaimParkedWater() {
		for (BlockPos pos : structure.boilerPositions()) {
			// Each body's barrel gives back water only up to the room left, and the loop stops
			// once the tank is full.
			int room = waterTank.getSpace();
			if (room <= 0) return;
			if (level.getBlockEntity(pos) instanceof BoilerBarrelBlockEntity barrel) {
				int taken = barrel.takeWater(room);
				if (taken > 0) waterTank.fill(new FluidStack(Fluids.WATER, taken), IFluidHandler.FluidAction.EXECUTE);
			}
		}
	}

	public static void transferControllerData(FireboxBlockEntity old, Level level, BlockPos oldPos,
			BlockPos newPos, Direction clicked) {
		// Only moves data if the new position already holds a firebox entity.
		if (level.getBlockEntity(newPos) instanceof FireboxBlockEntity controller) {
			controller.copyControllerDataFrom(old);
			old.resetControllerData();
			// The new controller rescans on its next tick, rebuilding the structure the copy
			// leaves unset.
			controller.rescanCooldown = 0;
			controller.setChanged();
			controller.sendData();
			old.setChanged();
			old.sendData();
		}
	}

	private void copyControllerDataFrom(FireboxBlockEntity old) {
		// The slot count comes from the old controller before its stacks are copied in.
		inventory.setSize(old.inventory.getSlots());
		for (int i = 0; i < old.inventory.getSlots(); i++)
			inventory.setStackInSlot(i, old.inventory.getStackInSlot(i).copy());
		// Capacity is set before the fluid so the copied amount fits.
		waterTank.setCapacity(old.waterTank.getCapacity());
		waterTank.setFluid(old.waterTank.getFluid().copy());
		trackedBarrels.clear();
		trackedBarrels.putAll(old.trackedBarrels);
		boilerState = old.boilerState;
		warmupTicks = old.warmupTicks;
		burnTimeRemaining = old.burnTimeRemaining;
		burningGrade = old.burningGrade;
		ignited = old.ignited;
		scheduleSignal = old.scheduleSignal;
		wasteGas = old.wasteGas;
		dryTicks = old.dryTicks;
		lastFailure = old.lastFailure;
		steamPressure = old.steamPressure;
		lastBurning = old.lastBurning;
		lastBurnRate = old.lastBurnRate;
		manualDoorsOpen = old.manualDoorsOpen;
	}

	private void resetControllerData() {
		// Back to one empty slot, an empty zero-capacity tank, a cold state and no structure.
		inventory.setSize(FUEL_SLOTS);
		inventory.setStackInSlot(0, ItemStack.EMPTY);
		waterTank.setFluid(FluidStack.EMPTY);
		waterTank.setCapacity(0);
		trackedBarrels.clear();
		boilerState = BoilerState.COLD;
		warmupTicks = 0;
		burnTimeRemaining = 0f;
		burningGrade = FuelGrade.NORMAL;
		ignited = false;
		scheduleSignal = 0;
		wasteGas = 0;
		dryTicks = 0;
		lastFailure = null;
		steamPressure = 0f;
		lastBurning = false;
		lastBurnRate = 0f;
		manualDoorsOpen = false;
		structure = null;
	}

	public void shiftReferences(BlockPos delta) {
		// Tracked barrel keys move with the same offset so the water shares still match their
		// barrels.
		if (controllerPos != null) controllerPos = controllerPos.offset(delta);
		Map<BlockPos, Integer> shifted = new HashMap<>();
		trackedBarrels.forEach((pos, capacity) -> shifted.put(pos.offset(delta), capacity));
		trackedBarrels.clear();
		trackedBarrels.putAll(shifted);
		// Positions have moved, so the structure is rescanned on the next tick.
		rescanCooldown = 0;
		setChanged();
	}

	@Override
	public void setRemoved() {
		// On the server, whistle sounds stop and this position's panel drive bus entry is
		// released.
		if (level instanceof ServerLevel sl) {
			whistles.stopAll(sl);
			PanelDriveBus.release(sl, worldPosition);
		}
		whistles.forget();
		super.setRemoved();
	}

	public void onBecameController() {
		rescanCooldown = 0;
		setChanged();
		sendData();
	}

	private void updateLit(boolean burning) {
		BlockState state = getBlockState();
		// Blocks without a LIT property are left alone.
		if (!state.hasProperty(BlockStateProperties.LIT)) return;
		// The block is written only when the lit state actually changes.
		if (state.getValue(BlockStateProperties.LIT) == burning) return;
		level.setBlock(worldPosition, state.setValue(BlockStateProperties.LIT, burning), Block.UPDATE_ALL);
	}

	@Override
	public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
		if (level != null) {
			// A non-controller firebox shows its controller's tooltip.
			BlockPos ctrl = FireboxGroups.controllerOf(level, worldPosition);
			if (ctrl != null && !ctrl.equals(worldPosition)
					&& level.getBlockEntity(ctrl) instanceof FireboxBlockEntity c) {
				return c.addToGoggleTooltip(tooltip, isPlayerSneaking);
			}
		}
		// An invalid structure shows fuel, any past failure, an incomplete notice and the next
		// build step.
		if (!dispValid) {
			LoconauticsLang.translate("gui.goggles.boiler_stats").forGoggles(tooltip);
			addFuelSlot(tooltip);
			addFailureWarning(tooltip);
			LoconauticsLang.translate("gui.goggles.boiler_incomplete").style(ChatFormatting.RED).forGoggles(tooltip);
			addNextStep(tooltip);
			return true;
		}
		int sizeLevels = dispSizeLevels;
		// Fire and overall level read zero unless the fire is lit.
		int fireLevels = ignited ? dispFireLevels : 0;
		// Water is scaled to the bar's level count. Example: max level 12, 3000 of 4000 mB gives
		// 9.
		int waterLevels = dispWaterCapacity <= 0 ? 0 : Math.round(dispMaxLevel * (float) dispWater / dispWaterCapacity);
		int boilerLevel = ignited ? dispLevel : 0;
		// Anything still producing, even with the fire out, shows a state rather than idle.
		boolean producing = ignited || dispPressure > 0f || dispSu > 0f;
		boolean fireOut = boilerState == BoilerState.COLD;
		MutableComponent state;
		// A failure shows cold in red first; then idle, then plain cold, then the state name with
		// its level or "max".
		if (fireOut && lastFailure != null)
			state = LoconauticsLang.translate("gui.goggles.boiler_state_cold").component().withStyle(ChatFormatting.RED);
		else if (!producing)
			state = LoconauticsLang.translate("gui.goggles.boiler_idle").component().withStyle(ChatFormatting.GRAY);
		else if (fireOut || boilerLevel <= 0)
			state = LoconauticsLang.translate("gui.goggles.boiler_state_cold").component().withStyle(ChatFormatting.GRAY);
		else {
			MutableComponent lvl = boilerLevel >= dispMaxLevel
					? LoconauticsLang.translate("gui.goggles.boiler_max").component()
					: LoconauticsLang.translate("gui.goggles.boiler_lvl", boilerLevel).component();
			state = LoconauticsLang.translate("gui.goggles.boiler_state_" + boilerState.name().toLowerCase(Locale.ROOT))
					.component().withStyle(stateColor())
					.append(Component.literal("  ").append(lvl).withStyle(ChatFormatting.DARK_GRAY));
		}
		LoconauticsLang.translate("gui.goggles.boiler_status", state).forGoggles(tooltip);
		// Size, water and fire rows share one bar scale set by the maximum level.
		BoilerGoggleBars bars = new BoilerGoggleBars(dispMaxLevel, sizeLevels, fireLevels, waterLevels);
		LoconauticsLang.builder().add(bars.row("size", sizeLevels)).forGoggles(tooltip, 1);
		LoconauticsLang.builder().add(bars.row("water", waterLevels)).forGoggles(tooltip, 1);
		LoconauticsLang.builder().add(bars.row("fire", fireLevels)).forGoggles(tooltip, 1);
		addFuelSlot(tooltip);
		addFailureWarning(tooltip);
		if (dispBogeys) {
			LoconauticsLang.translate("gui.goggles.boiler_bar_bogey").style(ChatFormatting.WHITE).forGoggles(tooltip);
			LoconauticsLang.builder().add(bars.powerRow("power", dispBogeyDemand, dispMaxSu)).forGoggles(tooltip, 1);
		}
		addNextStep(tooltip);
		addOptionalStep(tooltip);
		return true;
	}

	private void addFuelSlot(List<Component> tooltip) {
		LoconauticsLang.translate("gui.goggles.boiler_fuel").style(ChatFormatting.WHITE).forGoggles(tooltip);
		// An empty fuel slot shows an empty line, not a count.
		if (firstFuel().isEmpty()) {
			LoconauticsLang.translate("gui.goggles.boiler_fuel_empty")
					.style(ChatFormatting.DARK_GRAY).forGoggles(tooltip, 1);
			return;
		}
		LoconauticsLang.builder()
				.add(firstFuel().getHoverName().copy())
				.text(" " + fuelHeld() + "/" + fuelCapacity())
				.style(ChatFormatting.WHITE)
				.forGoggles(tooltip, 1);
	}

	@Nullable
	private static FailureCause readFailure(String key) {
		// An empty or unknown stored name gives no failure.
		if (key == null || key.isEmpty()) return null;
		try { return FailureCause.valueOf(key); }
		catch (IllegalArgumentException e) { return null; }
	}

	private void addFailureWarning(List<Component> tooltip) {
		// Nothing shows until a failure has happened.
		if (lastFailure == null) return;
		LoconauticsLang.translate("gui.goggles.boiler_last_failure")
				.style(ChatFormatting.GRAY).forGoggles(tooltip);
		LoconauticsLang.translate(lastFailure.langKey())
				.style(ChatFormatting.RED).forGoggles(tooltip, 1);
	}

	private void addNextStep(List<Component> tooltip) {
		String key = nextStepKey();
		if (key == null) return;
		LoconauticsLang.translate("gui.goggles.boiler_next_step").style(ChatFormatting.GRAY).forGoggles(tooltip);
		// The step key is appended to a fixed prefix to build the translation key.
		LoconauticsLang.translate("gui.goggles.boiler_step_" + key).style(ChatFormatting.YELLOW).forGoggles(tooltip, 1);
	}

	private void addOptionalStep(List<Component> tooltip) {
		String key = optionalStepKey();
		if (key == null) return;
		LoconauticsLang.translate("gui.goggles.boiler_optional_step").style(ChatFormatting.GRAY).forGoggles(tooltip);
		LoconauticsLang.translate("gui.goggles.boiler_step_" + key).style(ChatFormatting.AQUA).forGoggles(tooltip, 1);
	}

	private ChatFormatting stateColor() {
		return switch (boilerState) {
			case COLD -> ChatFormatting.DARK_GRAY;
			case WARMING -> ChatFormatting.GOLD;
			case HOT -> ChatFormatting.GREEN;
			case STARVED -> ChatFormatting.RED;
		};
	}

	/**
	 * Interval in ticks for the display refresh on the server and the water jitter roll on the
	 * client.
	 */
	public static final int DISPLAY_TICKS = 20;
	/**
	 * Counted down by tickDisplay; zero or below triggers a refresh.
	 */
	private int displayCooldown;
	/**
	 * Counted down by clientTick; it sets how often the water gauge wobble is re-rolled.
	 */
	private int jitterCooldown;
	/**
	 * A train summary older than this many ticks, with the fire out, lets the boiler cool by the
	 * ticks it was away.
	 */
	private static final int AWAY_TICKS = 80;

	/**
	 * The disp* fields are a snapshot refreshed every DISPLAY_TICKS on the server and carried to
	 * clients in the update tag; client code reads only these.
	 */
	private boolean dispValid;
	private float dispSu;
	private float dispRpm;
	private float dispEfficiency;
	private boolean dispOverfired;
	private int dispWater;
	private int dispWasteGas;
	private int dispRemainingSeconds;
	private float dispTemperatureJitter;
	private float dispWaterJitter;
	private float dispPressure;
	private float dispMaxSu;
	private float dispBogeyDemand;
	private float dispFire;
	private boolean dispNoStack;
	private int dispWaterCapacity;
	private int dispSizeLevels;
	private int dispFireLevels;
	private int dispLevel;
	/**
	 * Default until the first refresh or load supplies the configured maximum.
	 */
	private int dispMaxLevel = 12;
	private boolean dispBogeys;
	private @Nullable String dispStep;
	private @Nullable String dispOptionalStep;

	public BoilerState getBoilerState() {
		return boilerState;
	}

	public int getWarmupTicks() {
		return warmupTicks;
	}

	public float getBurnTimeRemaining() {
		return burnTimeRemaining;
	}

	public float getLastBurnRate() {
		return lastBurnRate;
	}

	public int getLastWaterDrawn() {
		return lastWaterDrawn;
	}

	public boolean hasValidStructure() {
		return structure != null;
	}

	public @Nullable BoilerStructure getStructure() {
		return structure;
	}

	public ItemStackHandler getInventory() {
		return inventory;
	}

	/** Exposes the water tank as a {@link BoilerWaterSource}. */
	private final class TankSource implements BoilerWaterSource {
		@Override public int getWaterAmount() { return waterTank.getFluidAmount(); }
		@Override public int getWaterCapacity() { return waterTank.getCapacity(); }
		@Override public int drawWater(int amount) {
			// A zero or negative request draws nothing.
			if (amount <= 0) return 0;
			return waterTank.drain(amount, IFluidHandler.FluidAction.EXECUTE).getAmount();
		}
		@Override public void returnWater(int millibuckets) {
			if (millibuckets <= 0) return;
			waterTank.fill(new FluidStack(Fluids.WATER, millibuckets), IFluidHandler.FluidAction.EXECUTE);
		}
		@Override public void setWaterCapacity(int capacity) {
			int clamped = Math.max(0, capacity);
			// An unchanged capacity returns without saving.
			if (waterTank.getCapacity() == clamped) return;
			waterTank.setCapacity(clamped);
			// Water above a shrunken capacity is drained away. Example: 6000 mB held when capacity
			// drops to 5000 drains 1000.
			int excess = waterTank.getFluidAmount() - clamped;
			if (excess > 0) waterTank.drain(excess, IFluidHandler.FluidAction.EXECUTE);
			setChanged();
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		// The same method builds the client update tag, so disp* and last* values saved here are
		// what clients display.
		tag.put("Inventory", inventory.serializeNBT(registries));
		tag.put("WaterTank", waterTank.writeToNBT(registries, new CompoundTag()));
		// Capacity is saved on its own and restored before the fluid on load.
		tag.putInt("TankCapacity", waterTank.getCapacity());
		tag.putString("BoilerState", boilerState.name());
		tag.putInt("WarmupTicks", warmupTicks);
		tag.putFloat("BurnTimeRemaining", burnTimeRemaining);
		tag.putString("BurningGrade", burningGrade.name());
		tag.putBoolean("Ignited", ignited);
		tag.putInt("ScheduleSignal", scheduleSignal);
		tag.putInt("DryTicks", dryTicks);
		tag.putInt("WasteGas", wasteGas);
		// No failure is stored as an empty string, which readFailure turns back into null.
		tag.putString("LastFailure", lastFailure == null ? "" : lastFailure.name());
		tag.putBoolean("DispValid", dispValid);
		tag.putFloat("DispSu", dispSu);
		tag.putFloat("DispRpm", dispRpm);
		tag.putFloat("DispEfficiency", dispEfficiency);
		tag.putBoolean("DispOverfired", dispOverfired);
		tag.putInt("DispWater", dispWater);
		tag.putInt("DispWasteGas", dispWasteGas);
		tag.putInt("DispRemaining", dispRemainingSeconds);
		tag.putFloat("DispTempJitter", dispTemperatureJitter);
		tag.putInt("DispWaterDrawn", lastWaterDrawn);
		tag.putFloat("DispPressure", dispPressure);
		tag.putFloat("SteamPressure", steamPressure);
		tag.putFloat("DispMaxSu", dispMaxSu);
		tag.putFloat("DispBogeyDemand", dispBogeyDemand);
		tag.putFloat("DispFire", dispFire);
		tag.putBoolean("DispNoStack", dispNoStack);
		tag.putInt("DispWaterCapacity", dispWaterCapacity);
		tag.putInt("DispSizeLevels", dispSizeLevels);
		tag.putInt("DispFireLevels", dispFireLevels);
		tag.putInt("DispLevel", dispLevel);
		tag.putInt("DispMaxLevel", dispMaxLevel);
		tag.putBoolean("DispBogeys", dispBogeys);
		tag.putFloat("DispBurnRate", lastBurnRate);
		tag.putFloat("DispStress", lastStressRatio);
		tag.putDouble("DispMass", lastTrainMass);
		tag.putFloat("DispSubSpeed", lastSubSpeed);
		tag.putBoolean("DispInSubLevel", inSubLevel);
		tag.putString("DispStep", dispStep == null ? "" : dispStep);
		tag.putString("DispOptionalStep", dispOptionalStep == null ? "" : dispOptionalStep);
		tag.putBoolean("DoorsOpen", manualDoorsOpen);
		if (controllerPos != null) tag.putLong("Controller", controllerPos.asLong());
		ListTag barrels = new ListTag();
		for (var entry : trackedBarrels.entrySet()) {
			CompoundTag entryTag = new CompoundTag();
			entryTag.putLong("Pos", entry.getKey().asLong());
			entryTag.putInt("Capacity", entry.getValue());
			barrels.add(entryTag);
		}
		tag.put("TrackedBarrels", barrels);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// The old fuel slot and controller are kept so a client can tell whether the group needs
		// re-rendering.
		ItemStack before = inventory.getStackInSlot(0).copy();
		BlockPos oldController = controllerPos;
		inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
		controllerPos = tag.contains("Controller") ? BlockPos.of(tag.getLong("Controller")) : null;
		// Capacity must be restored before the fluid is read.
		waterTank.setCapacity(tag.getInt("TankCapacity"));
		waterTank.readFromNBT(registries, tag.getCompound("WaterTank"));
		// An unknown or missing state name loads as COLD, and an unknown grade as NORMAL.
		try { boilerState = BoilerState.valueOf(tag.getString("BoilerState")); }
		catch (IllegalArgumentException e) { boilerState = BoilerState.COLD; }
		warmupTicks = tag.getInt("WarmupTicks");
		burnTimeRemaining = tag.getFloat("BurnTimeRemaining");
		try { burningGrade = FuelGrade.valueOf(tag.getString("BurningGrade")); }
		catch (IllegalArgumentException e) { burningGrade = FuelGrade.NORMAL; }
		dryTicks = tag.getInt("DryTicks");
		// A tag without an Ignited key counts as lit if burn time remains.
		ignited = tag.contains("Ignited") ? tag.getBoolean("Ignited") : burnTimeRemaining > 0f;
		scheduleSignal = tag.getInt("ScheduleSignal");
		wasteGas = tag.getInt("WasteGas");
		lastFailure = readFailure(tag.getString("LastFailure"));
		dispValid = tag.getBoolean("DispValid");
		dispSu = tag.getFloat("DispSu");
		dispRpm = tag.getFloat("DispRpm");
		dispEfficiency = tag.getFloat("DispEfficiency");
		dispOverfired = tag.getBoolean("DispOverfired");
		dispWater = tag.getInt("DispWater");
		dispWasteGas = tag.getInt("DispWasteGas");
		dispRemainingSeconds = tag.getInt("DispRemaining");
		dispTemperatureJitter = tag.getFloat("DispTempJitter");
		lastWaterDrawn = tag.getInt("DispWaterDrawn");
		dispPressure = tag.getFloat("DispPressure");
		steamPressure = tag.getFloat("SteamPressure");
		dispMaxSu = tag.getFloat("DispMaxSu");
		dispBogeyDemand = tag.getFloat("DispBogeyDemand");
		dispFire = tag.getFloat("DispFire");
		dispNoStack = tag.getBoolean("DispNoStack");
		dispWaterCapacity = tag.getInt("DispWaterCapacity");
		dispSizeLevels = tag.getInt("DispSizeLevels");
		dispFireLevels = tag.getInt("DispFireLevels");
		dispLevel = tag.getInt("DispLevel");
		// Missing keys fall back to the same defaults the fields start with.
		dispMaxLevel = tag.contains("DispMaxLevel") ? tag.getInt("DispMaxLevel") : 12;
		dispBogeys = tag.getBoolean("DispBogeys");
		lastBurnRate = tag.getFloat("DispBurnRate");
		lastStressRatio = tag.getFloat("DispStress");
		lastTrainMass = tag.contains("DispMass") ? tag.getDouble("DispMass") : NO_TRAIN;
		lastSubSpeed = tag.getFloat("DispSubSpeed");
		inSubLevel = tag.getBoolean("DispInSubLevel");
		dispStep = tag.getString("DispStep");
		dispOptionalStep = tag.getString("DispOptionalStep");
		manualDoorsOpen = tag.getBoolean("DoorsOpen");
		trackedBarrels.clear();
		ListTag barrels = tag.getList("TrackedBarrels", 10);
		for (int i = 0; i < barrels.size(); i++) {
			CompoundTag entryTag = barrels.getCompound(i);
			trackedBarrels.put(BlockPos.of(entryTag.getLong("Pos")), entryTag.getInt("Capacity"));
		}
		// When placed from a template, barrels are not carried over and pressure starts at zero.
		if (StrandTemplates.isPlacing()) {
			// placed from a template: the next rescan rebuilds the tracked barrels
			trackedBarrels.clear();
			steamPressure = 0f;
			dispPressure = 0f;
		}
		// On the client, a change to the first fuel slot or to the controller re-renders the
		// group.
		if (level != null && level.isClientSide
				&& (!ItemStack.matches(before, inventory.getStackInSlot(0))
						|| !Objects.equals(oldController, controllerPos)))
			refreshGroup();
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		// The full saved state is sent, not a trimmed subset.
		saveAdditional(tag, registries);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	private void sendData()
	{
		// Only the server sends block updates; clients receive them through getUpdatePacket.
		if (level != null && !level.isClientSide)
		{
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}
}
