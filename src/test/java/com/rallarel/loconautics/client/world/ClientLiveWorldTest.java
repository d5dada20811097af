/*
 * Runs a real client against the world's server in a JVM of its own and reports what reaches the
 * client, one line per finding. The findings cover smoke particles, a hose spray entity, the
 * crosshair over a knuckle, a lever selector screen, a physics-staff lock, station screens for a
 * Sable train, and clicks on the creative and config screens. start runs Play once before all
 * tests, and each test only checks for lines in the shared report. play() runs the jobs in a fixed
 * order on one world and one user. Each job builds in its own area of the world, and screens()
 * comes last because it uses no world blocks.
 */
package com.rallarel.loconautics.client.world;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.client.ClientJvm;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.hose.spray.entity.HoseSprayEntity;
import com.rallarel.loconautics.content.steelcable.SteelCableItem;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.foundation.smoke.SmokeParticle;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.visual.BogeyWheelAnimator;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.station.WideIconButton;
import com.simibubi.create.foundation.gui.widget.IconButton;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffAction;
import dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffActionPacket;
import foundry.veil.api.network.handler.PacketContext;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.fml.startup.ModLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * What the client shows of the world as it runs: the mod's particles, the server's entities, the
 * crosshair worked out from the camera, and the screens of menus the server opens. The client
 * starts in a JVM of its own ({@link Play}), which prints one line a finding.
 */
class ClientLiveWorldTest {
    /**
     * Lines printed by the Play JVM. start fills it once and every test only reads it.
     */
    private static List<String> report;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // One child run serves every test in the class.
        report = ClientJvm.report(dir, Play.class);
    }

    private static void assertReported(String line) {
        ClientJvm.assertReported(report, line);
    }

    /** A smokestack powered by the redstone block beside it on a car: its smoke is made by the mod's provider and rises as it ticks. */
    @Test
    void smokeRisesFromAPoweredSmokestackOnACar() {
        // Both flags come from the smoke job: whether a SmokeParticle existed, and whether the
        // first one's lowest y went up over ten more ticks.
        assertReported("smoke particles true, rose true");
    }

    /** Water pushed through a hose sprays from the nozzle: the client holds the server's spray entity, drawn, until it ends. */
    @Test
    void aSprayingNozzlesSprayReachesTheClient() {
        // The spray must reach the client, carry the server entity's UUID, and leave the client's
        // level once the server's spray is gone.
        assertReported("client spray true, same id true, gone with the server's true");
    }

    /** The user turns to look at a knuckle and clicks with a cable: the crosshair found the knuckle, and so does the second click. */
    @Test
    void aCableIsStrungWhereTheCrosshairRests() {
        assertReported("crosshair on first knuckle true, pending true");
        assertReported("cable strands added 1");
    }

    /** A wrench on a lever opens its selector on the client; a label typed there reaches the panel when it closes, and so does the close. */
    @Test
    void aLabelTypedInTheSelectorTheServerOpenedReachesThePanel() {
        assertReported("screen opened true");
        // The label comes from the panel's slot on the server. The menu counts as closed when the
        // user's container menu is the inventory menu again.
        assertReported("panel label Brake, menu closed on the server true");
    }

    /** A car locked with the physics staff: the server's lock list reaches the client, whose wheels stay still as the car rolls. */
    @Test
    void aStaffLockTheServerSendsReachesTheClient() {
        // The car's x must change over five ticks while its first bogey's wheel angle stays
        // exactly the same.
        assertReported("locked car moved true, wheels still true");
    }

    /** A Sable train assembled at a station and parked there: the station screen shows its disassemble button, which takes it apart. */
    @Test
    void aParkedSableTrainsDisassembleButtonShowsAndWorks() {
        assertReported("disassemble shown true active true");
        // The drop in SableTrainRegistry's size around the click. 1 means exactly one train was
        // removed.
        assertReported("trains taken apart 1");
    }

    /** A name typed into the station screen's name box reaches the station on the server. */
    @Test
    void aStationNamedInItsScreenIsNamedOnTheServer() {
        // The expected name is the station's starting name with " North" typed after it.
        assertReported("station named Track Station North");
    }

    /** A click on the mod's creative tab selects it and builds its contents; a click on a config row's button opens its section. */
    @Test
    void creativeTabsAndConfigRowsTakeClicks() {
        assertReported("creative tab built true");
        assertReported("config row click opens LoconauticsConfigScreen");
    }

    static final class Play {
        public static void main(String[] args) {
            // The lambda lets play()'s checked exception pass through runAndExit.
            ClientJvm.runAndExit(() -> play());
        }

        private static void play() throws Exception {
            DedicatedServer server = ClientJvm.startWorld();
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            ServerLevel level = server.server().overworld();
            smoke(server, mc, user, level);
            spray(server, mc, user, level);
            cable(server, mc, user, level);
            label(server, mc, user, level);
            staffLock(server, mc, user, level);
            station(server, mc, user, level);
            screens(mc);
        }

        /**
         * A full left click at window position (x, y). The move comes first so the press and
         * release land on the widget under that point.
         */
        private static void clickAt(Minecraft mc, long window, double x, double y) {
            mc.mouseHandler.onMove(window, x, y);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
        }

        /** The creative inventory, with the mod's tab clicked; then the mod's config screen, with its last row's button clicked. */
        private static void screens(Minecraft mc) {
            long window = mc.getWindow().getWindow();
            // The creative screen is shown directly, so tab positions come from its gui left and
            // top.
            CreativeModeInventoryScreen creative = new CreativeModeInventoryScreen(Component.empty());
            mc.setScreen(creative);
            // The tab's place in registry order decides which tab button it is. A missing tab
            // gives -1, and the click then lands left of the first tab.
            int tab = BuiltInRegistries.CREATIVE_MODE_TAB.stream().toList().indexOf(LoconauticsRegistries.LOCONAUTICS_TAB.get());
            // Tabs are 26 px wide, 1 px apart: five along the top edge, the next five along the bottom.
            clickAt(mc, window, creative.getGuiLeft() + (tab % 5) * 27 + 13, tab < 5 ? creative.getGuiTop() - 12 : creative.getGuiTop() + 146);
            // A non-empty display list is read as the sign that the click selected and built the
            // tab.
            System.out.println("creative tab built " + !LoconauticsRegistries.LOCONAUTICS_TAB.get().getDisplayItems().isEmpty());

            ModContainer mod = ModLoader.get().container(LoconauticsConstants.MOD_ID);
            mc.setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null));
            Button row = null;
            // Keeps the last Button found across every row, which is the last row's button. If
            // there is none, row stays null and the click below throws.
            for (GuiEventListener child : mc.screen.children()) {
                if (child instanceof OptionsList options) {
                    for (var entry : options.children()) {
                        for (GuiEventListener widget : entry.children()) {
                            if (widget instanceof Button button) row = button;
                        }
                    }
                }
            }
            // A frame shows the rows where they are clicked.
            mc.gameRenderer.render(mc.getTimer(), false);
            // One pixel inside the button's top-left corner.
            clickAt(mc, window, row.getX() + 1, row.getY() + 1);
            System.out.println("config row click opens " + mc.screen.getClass().getSimpleName());
        }

        /** The staff's lock action on a car, handled as its client sends it; then the car rolls. */
        private static void staffLock(DedicatedServer server, Minecraft mc, ServerPlayer user, ServerLevel level) {
            ClientJvm.layTrack(level, 40, 69, 60);
            server.tick(() -> true);
            // A car on the track laid at z 60, with a boiler bogey and stone. The returned Car
            // gives both the sub-level and the train.
            ClientJvm.Car built = ClientJvm.car(level, new BlockPos(50, 65, 60), BoilerBlocks.BOILER_BOGEY.get().defaultBlockState(),
                    Blocks.STONE.defaultBlockState());
            // The user stands four blocks south of the car and faces north toward it.
            ClientJvm.stand(user, 50.5, 66, 64.5, 180, 0);
            server.tick(() -> true);
            // The packet's handler runs here with a PacketContext answering the user and the
            // server level, as if the client had sent it. TOGGLE_LOCK on this fresh car is the
            // lock.
            new PhysicsStaffActionPacket(PhysicsStaffAction.TOGGLE_LOCK, built.sub().getUniqueId()).handle(new PacketContext() {
                @Override
                public Player player() {
                    return user;
                }

                @Override
                public Level level() {
                    return level;
                }
            });
            // One tick for the lock to reach the client before the client's copy of the car is
            // looked up.
            server.tick(() -> true);
            // The client's copy of the car, found by the same unique id the server sub-level has.
            ClientSubLevel car = (ClientSubLevel) SubLevelContainer.getContainer(mc.level).getSubLevel(built.sub().getUniqueId());
            AbstractBogeyBlockEntity wheels = BogeyWheelAnimator.bogeysOf(car).getFirst();
            // Angle and x are taken before the train is set rolling, as the baselines for the line
            // below.
            float angle = wheels.getVirtualAngle(0);
            double x = car.logicalPose().position().x();
            // Both the speed and the target speed are set, so the train has speed and keeps it.
            built.train().setSpeed(0.4);
            built.train().setTargetSpeed(0.4);
            for (int i = 0; i < 5; i++) server.tick(() -> true);
            // Both checks compare exactly. Any x change counts as moved, and any angle change
            // means the wheels were not still.
            System.out.println("locked car moved " + (car.logicalPose().position().x() != x) + ", wheels still "
                    + (wheels.getVirtualAngle(0) == angle));
        }

        /**
         * The user sets up a station with the station item, assembles a Sable train there from its screens,
         * opens the station's screen again over the parked train and clicks its disassemble button.
         */
        private static void station(DedicatedServer server, Minecraft mc, ServerPlayer user, ServerLevel level) {
            long window = mc.getWindow().getWindow();
            ClientJvm.layTrack(level, -10, 10, 26);
            server.tick(() -> true);
            BlockPos station = new BlockPos(8, 64, 27);
            ClientJvm.stand(user, 6.5, 65, 29.5, -90, 0);
            // Places the station from the station item against the track at z 26, with the station
            // block at z 27.
            ClientJvm.placeStation(server, user, level, new BlockPos(8, 64, 26), station);
            // Both the client's and the server's hands are emptied, so the right-clicks below open
            // the station screen instead of using an item.
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            user.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            server.tick(() -> true);
            openStation(server, mc, window, station);
            // The first EditBox on the screen is taken as the name box. orElseThrow ends the run
            // if there is none.
            EditBox name = (EditBox) mc.screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
            mc.mouseHandler.onMove(window, name.getX() + 1, name.getY() + 1);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
            // The typed text is appended to the name already in the box. Enter then commits it,
            // and the tick carries it to the server.
            for (char c : " North".toCharArray()) mc.keyboardHandler.charTyped(window, c, 0);
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_ENTER, 0, GLFW.GLFW_PRESS, 0);
            server.tick(() -> true);
            System.out.println("station named " + ((StationBlockEntity) level.getBlockEntity(station)).getStation().name);
            // ClientJvm.iconButton picks whichever WideIconButton is visible and active on the
            // station screen, and it is clicked one pixel in.
            click(mc, window, b -> b instanceof WideIconButton && b.visible && b.active);
            // The bogey with stone is placed on the track at x 0 only after the first click and
            // before the assemble click.
            TrainFixtures.bogeyWithStone(level, new BlockPos(0, 65, 26));
            // Found by its tooltip text, so this depends on the English string Assemble as Sable
            // Train.
            click(mc, window, b -> b.getToolTip().stream().anyMatch(line -> line.getString().equals("Assemble as Sable Train")));
            for (int i = 0; i < 5; i++) server.tick(() -> true);
            // The screen is closed and the station opened again, so the new screen is built over
            // the parked train.
            mc.setScreen(null);
            openStation(server, mc, window, station);
            for (int i = 0; i < 3; i++) server.tick(() -> true);
            List<IconButton> disassemble = mc.screen.children().stream()
                    .filter(w -> w instanceof WideIconButton b && b.visible)
                    .map(IconButton.class::cast).toList();
            // active is read only when a button exists, so an empty list prints false twice
            // instead of throwing.
            System.out.println("disassemble shown " + !disassemble.isEmpty() + " active " + (!disassemble.isEmpty() && disassemble.getFirst().active));
            // The registry count is taken before the click and compared after three ticks.
            int trains = SableTrainRegistry.all().size();
            // Clicked only if shown. Otherwise the count below prints 0.
            if (!disassemble.isEmpty()) click(mc, window, b -> b == disassemble.getFirst());
            for (int i = 0; i < 3; i++) server.tick(() -> true);
            System.out.println("trains taken apart " + (trains - SableTrainRegistry.all().size()));
        }

        /** The user looks at the station and right-clicks it with an empty hand. */
        private static void openStation(DedicatedServer server, Minecraft mc, long window, BlockPos station) {
            // The crosshair is set directly on the station's centre, on its top face, with no ray
            // cast from the camera.
            mc.hitResult = new BlockHitResult(Vec3.atCenterOf(station), Direction.UP, station, false);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            // One tick so the server opens the menu and the client gets its screen.
            server.tick(() -> true);
        }

        /**
         * Finds the icon button through ClientJvm.iconButton by predicate, then presses and
         * releases the left button one pixel inside its top-left corner.
         */
        private static void click(Minecraft mc, long window, Predicate<IconButton> which) {
            IconButton button = ClientJvm.iconButton(which);
            mc.mouseHandler.onMove(window, button.getX() + 1, button.getY() + 1);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
        }

        private static void smoke(DedicatedServer server, Minecraft mc, ServerPlayer user, ServerLevel level) throws Exception {
            ClientJvm.layTrack(level, 40, 69, 40);
            BlockPos bogey = new BlockPos(50, 65, 40);
            level.setBlockAndUpdate(bogey, BoilerBlocks.BOILER_BOGEY.get().defaultBlockState());
            // A redstone block east of the smokestack, placed before the stack, powers it.
            level.setBlockAndUpdate(bogey.above().relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
            level.setBlockAndUpdate(bogey.above(), LoconauticsRegistries.SMOKESTACK.get().defaultBlockState());
            // The three blocks are assembled into one sub-level. The box runs from the bogey to
            // one block east and one block up, which covers all three.
            SubLevelAssemblyUtil.assemble(level, bogey, Set.of(bogey, bogey.above(), bogey.above().relative(Direction.EAST)),
                    new BoundingBox3i(bogey.getX(), bogey.getY(), bogey.getZ(), bogey.getX() + 1, bogey.getY() + 1, bogey.getZ()));
            // The user stands about six blocks south of the car, facing north toward it.
            ClientJvm.stand(user, 50.5, 66, 46.5, 180, 0);
            for (int i = 0; i < 10; i++) server.tick(() -> true);
            List<Particle> smoke = particles(mc).stream().filter(SmokeParticle.class::isInstance).toList();
            // The first smoke particle's lowest y is the baseline. With no smoke, before is 0 and
            // rose prints false because first is null.
            Particle first = smoke.isEmpty() ? null : smoke.getFirst();
            double before = first == null ? 0 : first.getBoundingBox().minY;
            for (int i = 0; i < 10; i++) server.tick(() -> true);
            System.out.println("smoke particles " + !smoke.isEmpty() + ", rose " + (first != null && first.getBoundingBox().minY > before));
        }

        @SuppressWarnings("unchecked")
        private static List<Particle> particles(Minecraft mc) throws Exception {
            // ParticleEngine's particles field is private, so it is read by reflection under that
            // name. List.copyOf fixes which particles are looked at but not their state, so the
            // later minY read on first shows its movement.
            Field live = ParticleEngine.class.getDeclaredField("particles");
            live.setAccessible(true);
            return List.copyOf((List<Particle>) live.get(mc.particleEngine));
        }

        /**
         * Puts stone at floor, uses the item on its top face and returns the block above it, where
         * the placed block is expected.
         */
        private static BlockPos onStone(ServerPlayer user, ServerLevel level, ItemStack stack, BlockPos floor) {
            level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
            use(user, level, stack, floor);
            return floor.above();
        }

        private static void use(ServerPlayer user, ServerLevel level, ItemStack stack, BlockPos pos) {
            user.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // The use is done on the server's game mode, with the hit at the block's centre on its
            // top face. No client packet is involved.
            user.gameMode.useItemOn(user, level, stack, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        }

        private static void spray(DedicatedServer server, Minecraft mc, ServerPlayer user, ServerLevel level) {
            ClientJvm.stand(user, 70.5, 64, 0.5, 0, 0);
            BlockPos connector = onStone(user, level, new ItemStack(LoconauticsRegistries.HOSE_CONNECTOR_ITEM.get()), new BlockPos(70, 63, 4));
            BlockPos nozzle = onStone(user, level, new ItemStack(LoconauticsRegistries.HOSE_NOZZLE_ITEM.get()), new BlockPos(74, 63, 4));
            ItemStack hose = new ItemStack(LoconauticsRegistries.HOSE.get());
            // The same hose stack is used on the connector and then on the nozzle.
            use(user, level, hose, connector);
            use(user, level, hose, nozzle);
            Entity onServer = null;
            Entity client = null;
            // Up to ten rounds. Each round fills 100 mB of water into the connector from below,
            // ticks, looks for a spray within 3 blocks of the nozzle, and looks up its client copy
            // by entity id. The loop stops once the client has one.
            for (int i = 0; i < 10 && client == null; i++) {
                IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, connector, Direction.DOWN);
                handler.fill(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.EXECUTE);
                server.tick(() -> true);
                onServer = level.getEntitiesOfClass(HoseSprayEntity.class, new AABB(nozzle).inflate(3), e -> true)
                        .stream().findFirst().orElse(null);
                client = onServer == null ? null : mc.level.getEntity(onServer.getId());
            }
            // A UUID match shows the client holds that same entity and not just any spray.
            boolean sameId = client instanceof HoseSprayEntity && client.getUUID().equals(onServer.getUUID());
            // Ticks up to 80 while the server's spray is alive, then one more so its removal
            // reaches the client.
            for (int i = 0; i < 80 && onServer != null && onServer.isAlive(); i++) server.tick(() -> true);
            server.tick(() -> true);
            System.out.println("client spray " + (client != null) + ", same id " + sameId + ", gone with the server's "
                    + (client != null && mc.level.getEntity(client.getId()) == null));
        }

        /** Two knuckles against stone; the user looks at each by turning and right-clicks it with a cable. */
        private static void cable(DedicatedServer server, Minecraft mc, ServerPlayer user, ServerLevel level) {
            long window = mc.getWindow().getWindow();
            // The user stands south of both knuckles and faces north.
            ClientJvm.stand(user, 6.5, 64, 0.5, 180, 0);
            // Knuckles at x 4 and x 8, each against stone one block north of it.
            BlockPos a = knuckle(user, level, new BlockPos(4, 64, -3));
            BlockPos b = knuckle(user, level, new BlockPos(8, 64, -3));
            // Two cables in the stack, one per click.
            user.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LoconauticsRegistries.STEEL_CABLE.get(), 2));
            server.tick(() -> true);
            // The strand count before the clicks, used below to report only the new strands.
            int strands = SteelCableStrandManager.get(level).all().size();
            boolean onFirst = false;
            for (BlockPos end : List.of(a, b)) {
                // ClientJvm.look turns the user toward the knuckle's centre, and the tick lets the
                // client work out the crosshair from the camera.
                ClientJvm.look(user, Vec3.atCenterOf(end));
                server.tick(() -> true);
                // Read only for the first knuckle, before the click changes anything.
                if (end == a) onFirst = mc.hitResult instanceof BlockHitResult hit && hit.getBlockPos().equals(a);
                mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
                // The server ticks between press and release so it handles the use while the
                // button is down.
                server.tick(() -> true);
                mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
                if (end == a) System.out.println("crosshair on first knuckle " + onFirst + ", pending "
                        + (mc.player.getMainHandItem().get(SteelCableItem.firstConnection()) != null));
            }
            server.tick(() -> true);
            System.out.println("cable strands added " + (SteelCableStrandManager.get(level).all().size() - strands));
        }

        private static BlockPos knuckle(ServerPlayer user, ServerLevel level, BlockPos at) {
            level.setBlockAndUpdate(at.relative(Direction.NORTH), Blocks.STONE.defaultBlockState());
            ItemStack item = new ItemStack(LoconauticsRegistries.KNUCKLE_ITEM.get());
            user.setItemInHand(InteractionHand.MAIN_HAND, item);
            user.gameMode.useItemOn(user, level, item, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(at.relative(Direction.NORTH)).add(0, 0, 0.5), Direction.SOUTH, at.relative(Direction.NORTH), false));
            return at;
        }

        /** A wrench on the user's lever opens its selector; Tab opens the label box, the label is typed, Escape closes the screen. */
        private static void label(DedicatedServer server, Minecraft mc, ServerPlayer user, ServerLevel level) {
            long window = mc.getWindow().getWindow();
            ClientJvm.stand(user, 0.5, 64, 0.5, -90, 0);
            // The user's lever on stone is placed by ClientJvm.lever, and its panel is returned.
            PanelBlockEntity panel = ClientJvm.lever(user, level);
            server.tick(() -> true);
            // The first slot holding a part is the lever, and its label is checked at the end.
            PanelSlot slot = Arrays.stream(panel.slots()).filter(panel::hasPart).findFirst().orElseThrow();
            ItemStack wrench = AllItems.WRENCH.asStack();
            user.setItemInHand(InteractionHand.MAIN_HAND, wrench);
            user.gameMode.useItemOn(user, level, wrench, InteractionHand.MAIN_HAND,
                    new BlockHitResult(new Vec3(2.25, 64 + 2 / 16.0, 0.25), Direction.UP, panel.getBlockPos(), false));
            server.tick(() -> true);
            // Opened requires both a client screen and a server menu other than the player's
            // inventory.
            System.out.println("screen opened " + (mc.screen != null && user.containerMenu != user.inventoryMenu));
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_TAB, 0, GLFW.GLFW_PRESS, 0);
            for (char c : "Brake".toCharArray()) mc.keyboardHandler.charTyped(window, c, 0);
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_ENTER, 0, GLFW.GLFW_PRESS, 0);
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_PRESS, 0);
            // One tick for the label and the close to reach the server.
            server.tick(() -> true);
            // A null label prints null instead of throwing.
            System.out.println("panel label " + (panel.label(slot) == null ? null : panel.label(slot).getString())
                    + ", menu closed on the server " + (user.containerMenu == user.inventoryMenu));
        }
    }
}
