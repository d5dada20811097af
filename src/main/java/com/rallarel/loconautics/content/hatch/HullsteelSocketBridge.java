package com.rallarel.loconautics.content.hatch;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.dock.DockPolling;
import com.rallarel.loconautics.common.dock.IDockable;
import com.rallarel.loconautics.common.grab.GrabbableActor;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.boiler.BoilerTags;
import com.rallarel.loconautics.content.boiler.BoilerWaterSource;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

/**
 * The Loconautics half of the Hullsteel socket integration.
 *
 * <p>Hullsteel's fluid hatches are adopted through its socket API, found by
 * reflection: they become boiler water inlets that hose nozzles can dock on,
 * with a redstone signal forcing a docked nozzle off.</p>
 */
public final class HullsteelSocketBridge {

    /** Color suffixes of Hullsteel's fluid hatch blocks; the empty suffix is
     *  the plain block. */
    private static final String[] COLORS = {
            "", "_black", "_blue", "_brown", "_cyan", "_green", "_light_blue",
            "_light_gray", "_lime", "_magenta", "_orange", "_pink", "_purple",
            "_red", "_white", "_yellow"
    };

    /**
     * Set only after Hullsteel's install call returns. waterSource returns null until then.
     */
    private static boolean installed;

    /**
     * Entries of removed block entities are dropped in dockOf, as each Dock holds its key. The
     * synchronized wrapper also synchronizes computeIfAbsent in dockOf.
     */
    private static final Map<BlockEntity, Dock> DOCKS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Water source for a Hullsteel hatch, or null if the integration isn't
     *  installed or the block isn't a hatch. */
    @Nullable
    public static BoilerWaterSource waterSource(BlockEntity be) {
        // The tag check runs first, so blocks outside BoilerTags.HATCHES never get a Dock entry.
        return installed && be.getBlockState().is(BoilerTags.HATCHES) ? dockOf(be) : null;
    }

    /**
     * Registers the socket integration with Hullsteel's API through a
     * reflective {@link Proxy}. If the API doesn't match, the sockets stay
     * decorative and a warning is logged.
     */
    public static void install() {
        try {
            // Both names must match exactly. A missing class throws ClassNotFoundException, which
            // takes the warning path.
            Class<?> api = Class.forName("com.rallarel.hullsteel.api.HullsteelSocketApi");
            Class<?> iface = Class.forName("com.rallarel.hullsteel.api.SocketIntegration");

            Object integration = Proxy.newProxyInstance(
                    iface.getClassLoader(), new Class[]{iface}, (proxy, method, args) -> switch (method.getName()) {
                case "serverTick" -> {
                    // Arguments are cast by position. A null Boolean would throw when unboxed.
                    serverTick((BlockEntity) args[0], (Direction) args[1],
                            (Boolean) args[2], (Boolean) args[3]);
                    yield null;
                }
                // While a nozzle is docked, Hullsteel is told to keep the lid open. Creates a Dock
                // if none exists.
                case "holdsLidOpen" -> dockOf((BlockEntity) args[0]).docked;
                case "toString" -> "LoconauticsSocketIntegration";
                // Identity semantics for the Object methods let the proxy work as a map key or set
                // member.
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                // Any other method gets null. If that method returns a primitive, the proxy call
                // throws NullPointerException.
                default -> null;
            });

            // Static method, hence the null receiver. NoSuchMethodException and
            // InvocationTargetException both fall under the catch.
            api.getMethod("install", iface).invoke(null, integration);

            installed = true;
            LoconauticsConstants.LOGGER.info(
                    "Hullsteel sockets wired to the Loconautics nozzle and boiler plumbing");
        } catch (ReflectiveOperationException e) {
            LoconauticsConstants.LOGGER.warn(
                    "Hullsteel is present but its socket api did not match, sockets stay decorative", e);
        }
    }

    /** Exposes each hatch's water handler as a block fluid capability, on
     *  every color variant that is registered. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        for (String color : COLORS) {
            // Example id: hullsteel:fluid_hatch_light_blue. An unregistered id resolves to air,
            // which the check below skips.
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("hullsteel", "fluid_hatch" + color));
            if (block != Blocks.AIR) {
                event.registerBlock(
                        Capabilities.FluidHandler.BLOCK,
                        (level, pos, state, be, side) ->
                                be == null ? null : dockOf(be).getDockedFluidHandler(),
                        block);
            }
        }
    }

    private static Dock dockOf(BlockEntity socket) {
        if (!DOCKS.containsKey(socket)) {
            DOCKS.keySet().removeIf(BlockEntity::isRemoved);
        }
        return DOCKS.computeIfAbsent(socket, Dock::new);
    }

    private static void serverTick(BlockEntity socket, Direction facing, boolean open, boolean raised) {
        // Tracked state is refreshed before any early return, so water lookups use this tick's
        // facing.
        Dock dock = dockOf(socket);
        // Refresh the tracked socket state every tick.
        dock.facing = facing;
        dock.open = open;
        dock.raised = raised;

        if (socket.getLevel() == null) return;

        DockPolling.maybeUndock(dock.docked, dock.nozzle,
                n -> !n.isRemoved() && n.isDocked(), dock::onUndocked);

        // A redstone signal forces the nozzle off, as at the native hatch.
        if (dock.docked && dock.nozzle != null && socket.getLevel().hasNeighborSignal(socket.getBlockPos())) {
            dock.nozzle.forceUndock();
        }

        // A closed hatch takes no new docks.
        if (!open) return;

        SubLevel socketSub = Sable.HELPER.getContaining(socket);
        Vec3 anchor = dock.anchorLocal();
        // Game time is read once, so every candidate in this poll is checked against the same
        // tick.
        long time = socket.getLevel().getGameTime();
        DockPolling.poll(dock, NozzleDockService.all(),
                c -> !c.isRemoved() && !c.isDocked() && c.canRedock(time),
                c -> Sable.HELPER.getContaining(c), GrabbableActor::worldCenter,
                (c, sub) -> {
                    c.dock(dock, socketSub, anchor, dock.getDockOrientation());
                    dock.nozzle = c;
                    dock.onDocked();
                });
    }

    private HullsteelSocketBridge() {}

    /**
     * Loconautics dock and water state for one adopted hatch, created lazily.
     */
    private static final class Dock implements IDockable, BoilerWaterSource {

        private final BlockEntity socket;

        private final FluidTank tank;
        private final HatchWaterSocket water;
        /**
         * DOWN until the first serverTick supplies the real facing.
         */
        private Direction facing = Direction.DOWN;
        private boolean open;
        private boolean raised;
        private boolean docked;
        @Nullable
        private HoseNozzleBlockEntity nozzle;

        Dock(BlockEntity socket) {
            this.socket = socket;
            // A separate tank per hatch, kept only in memory. This class writes no NBT.
            this.tank = new FluidTank(
                    LoconauticsConfig.INJECTOR_TANK_CAPACITY.get(),
                    fs -> fs.getFluid() == Fluids.WATER);
            // Five-argument constructor, so a Hullsteel hatch never slants its dock point or feed.
            this.water = new HatchWaterSocket(
                    socket, () -> this.facing, () -> this.raised, this::dockSeatOffset, this.tank);
        }

        // -- IDockable, against the tracked facing/open/raised fields. ----

        @Override
        public double dockSeatOffset() {
            return 0.1875d;
        }

        /** Where a nozzle tip docks, in the block-local frame. */
        Vec3 anchorLocal() {
            return this.water.dockAnchorLocal();
        }

        @Override
        public Vec3 getDockPoint() {
            return this.water.getDockPoint();
        }

        @Override
        public Quaterniond getDockOrientation() {
            return this.water.getDockOrientation();
        }

        @Override
        public double dockRadius() {
            return 0.5d;
        }

        @Override
        public boolean canDock() {
            // Checks only the tracked open flag and redstone, not whether a nozzle is already
            // docked.
            return this.open
                    && (this.socket.getLevel() == null
                    || !this.socket.getLevel().hasNeighborSignal(this.socket.getBlockPos()));
        }

        @Override
        public boolean isDockPresent() {
            return !this.socket.isRemoved();
        }

        @Override
        public void onDocked() {
            // No setChanged here. The flag exists only in this map entry.
            this.docked = true;
        }

        @Override
        public void onUndocked() {
            this.docked = false;
            this.nozzle = null;
        }

        // -- BoilerWaterSource, through the shared water socket. ----------

        @Override
        public @Nullable IFluidHandler getDockedFluidHandler() {
            return this.water.getDockedFluidHandler();
        }

        @Override
        public int getWaterAmount() {
            return this.water.getWaterAmount();
        }

        @Override
        public int getWaterCapacity() {
            return this.water.getWaterCapacity();
        }

        @Override
        public int drawWater(int millibuckets) {
            return this.water.drawWater(millibuckets);
        }

        @Override
        public void returnWater(int millibuckets) {
            this.water.returnWater(millibuckets);
        }
    }
}
