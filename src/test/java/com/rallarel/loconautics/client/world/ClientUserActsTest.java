/*
 * Drives a real client through six user acts in a JVM of its own, turning each outcome into one
 * printed line that the JUnit tests then look for in the collected report. Play.main runs play,
 * which starts the world and calls the acts in a fixed order on one server, one client and one
 * user player. Each act sets up blocks, moves the user, feeds mouse and key events to the client's
 * own handlers, ticks the server and prints its finding. The acts share the user's main hand, so
 * each one either sets the hand itself or relies on the act before it leaving the hand empty.
 */
package com.rallarel.loconautics.client.world;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.client.ClientJvm;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.conductorshat.ConductorsHatItem;
import com.rallarel.loconautics.content.conductorshat.ConductorsHats;
import com.rallarel.loconautics.content.schedule.map.client.FullscreenMapScreen;
import com.rallarel.loconautics.content.trainmail.PostalEntry;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.compat.trainmap.TrainMapRenderer;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleScreen;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * What the user's acts, and a neighbour's, do on the client: a right click in the air, a sound played
 * near the user, the schedule editor's edits (of a new schedule and a stamped one), the train map as the
 * railway changes and the HUD's layers while grabbing. The client starts in a JVM of its own ({@link Play}),
 * which prints one line a finding.
 */
class ClientUserActsTest {
    /**
     * The printed lines of the client run are filled once before any test and read by every test.
     * Each test only checks that its own line is among them, so the tests don't depend on one
     * another's order.
     */
    private static List<String> report;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Runs Play in its own JVM with the temporary directory and collects what it printed; a
        // failure here stops every test in the class at setup.
        report = ClientJvm.findings(dir, Play.class);
    }

    /** A right click in the air with the conductor's hat in hand puts it on. */
    @Test
    void aRightClickInTheAirPutsTheConductorsHatOn() {
        ClientJvm.assertReported(report, "hat worn true, hand empty true");
    }

    /** A player near the user opens a firebox's door: the server's door sound, and the client firebox's own, play on the client. */
    @Test
    void aFireboxDoorOpenedNearTheUserIsHeard() {
        ClientJvm.assertReported(report, "door sounds played 2");
    }

    /** In the editor the user adds a step, chooses deliver, types its address and closes: the held schedule carries it. */
    @Test
    void aDeliverStepAddedInTheEditorReachesTheHeldSchedule() {
        ClientJvm.assertReported(report, "held schedule 1 package_delivery to Mill Road");
    }

    /** A schedule stamped at two stations, its first stop made a delivery in the editor, keeps each stop's 5 s wait. */
    @Test
    void aStampedSchedulesWaitsOutliveTheEditor() {
        // This is the Columns list that each entry prints after its address or destination: one
        // wait condition with value 5 and time unit 1. The leading space matches the space the run
        // puts before the list.
        String wait = " [{Conditions:[{Id:\"create:delay\",Data:{Value:5,TimeUnit:1}}]}]";
        ClientJvm.assertReported(report, "held entries [create:package_delivery Mill Road" + wait + ", create:destination Quay" + wait + "]");
    }

    /** A map open while a turntable plate assembles shows the plate's track, in its colour rather than as outline. */
    @Test
    void anOpenMapShowsANewTurntablePlatesTrack() {
        ClientJvm.assertReported(report, "plate track on the map true, in colour true");
    }

    /** While the user grabs a nozzle, the grab crosshair cancels vanilla's crosshair layer. */
    @Test
    void theGrabCrosshairCancelsVanillasCrosshair() {
        ClientJvm.assertReported(report, "vanilla crosshair drawn true, while grabbing false");
    }

    static final class Play {
        public static void main(String[] args) {
            ClientJvm.runAndExit(() -> play());
        }

        private static void play() throws Exception {
            DedicatedServer server = ClientJvm.startWorld();
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            ServerLevel level = server.server().overworld();
            hat(server, mc, user);
            firebox(server, mc, user, level);
            // The same editor act runs twice. First it runs on a blank schedule, where the first
            // click lands on the strip under the empty card list. Then it runs on a schedule
            // stamped at two stations, whose first card is the Mill stop. Both runs print a held
            // schedule line and a held entries line, and the tests pick out the lines that match.
            schedule(server, mc, user, AllItems.SCHEDULE.asStack());
            // stamped runs before this call because its result is the argument; the track and
            // stations it builds stay in the world for the later acts.
            schedule(server, mc, user, stamped(server, user, level));
            map(server, mc, level);
            // grab works with an empty hand, and it gets one because schedule clears the hand at
            // its end.
            grab(server, mc, user, level);
            server.stop();
        }

        /** The user, looking up into the sky, right-clicks. */
        private static void useInTheAir(DedicatedServer server, Minecraft mc, ServerPlayer user) {
            // A pitch of -90 points the view straight up, so the click meets no block and the
            // client takes it as a use in the air.
            ClientJvm.stand(user, 0.5, 64, 0.5, 0, -90);
            server.tick(() -> true);
            long window = mc.getWindow().getWindow();
            // A press followed by a release makes one full click, given to the client's own mouse
            // handler as if the button were pressed in the window.
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            // The tick after the click gives the server its turn to act on the use before callers
            // read the player's slots.
            server.tick(() -> true);
        }

        private static void hat(DedicatedServer server, Minecraft mc, ServerPlayer user) {
            // The check below looks only at the item's class, not at its colour.
            user.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ConductorsHats.HATS.get(DyeColor.RED).get()));
            useInTheAir(server, mc, user);
            // Both parts read the server player's slots: the head slot must now hold a hat item
            // and the main hand must be empty.
            System.out.println("hat worn " + (user.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof ConductorsHatItem)
                    + ", hand empty " + user.getMainHandItem().isEmpty());
        }

        /** A stoker two blocks from a firebox opens its door with an empty hand; the user stands four blocks away. */
        @SuppressWarnings("unchecked")
        private static void firebox(DedicatedServer server, Minecraft mc, ServerPlayer user, ServerLevel level) throws Exception {
            // All positions share x -19.5. The firebox's centre is at z 0.5, the stoker stands at
            // z 2.5 facing it, and the user stands at z 4.5 behind the stoker.
            BlockPos at = new BlockPos(-20, 64, 0);
            level.setBlockAndUpdate(at, BoilerBlocks.FIREBOX.get().defaultBlockState());
            ClientJvm.stand(user, -19.5, 64, 4.5, 180, 0);
            server.tick(() -> true);
            // A fake player on the server opens the door, so the act comes from someone other than
            // the user and the client only learns of it from the server.
            FakePlayer stoker = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "stoker"));
            stoker.moveTo(-19.5, 64, 2.5, 180, 0);
            List<SoundInstance> played = ClientJvm.field(mc.getSoundManager(), "played", List.class);
            // The list's size now marks where this act's sounds begin.
            int before = played.size();
            // Using the block through the stoker's game mode runs the server's use handling as a
            // click on the south face would, which is the side the stoker stands on.
            stoker.gameMode.useItemOn(stoker, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(at), Direction.SOUTH, at, false));
            server.tick(() -> true);
            int doors = 0;
            // Only sounds added after before are counted, so sounds from earlier acts can't raise
            // the count. Each sound's sound field is compared by identity with the iron trapdoor
            // open event, so two matches mean both door sounds were played.
            for (SoundInstance sound : played.subList(before, played.size()))
                if (ClientJvm.field(sound, "sound", Object.class) == SoundEvents.IRON_TRAPDOOR_OPEN) doors++;
            System.out.println("door sounds played " + doors);
        }

        /**
         * The user opens the schedule with a right click, clicks its first card (the strip under the cards when it has
         * none), scrolls the instruction chooser to its last type (deliver: the mod keeps the postal types last), types
         * an address in the second row and closes the editor.
         */
        private static void schedule(DedicatedServer server, Minecraft mc, ServerPlayer user, ItemStack schedule) {
            user.setItemInHand(InteractionHand.MAIN_HAND, schedule);
            useInTheAir(server, mc, user);
            // The cast fails the run if the click opened anything other than the schedule editor.
            ScheduleScreen editor = (ScheduleScreen) mc.screen;
            long window = mc.getWindow().getWindow();
            // The editor's origin is centred. For example, a screen 480 wide with a texture 256
            // wide gives left = (480 − 256) / 2 = 112. top centres the schedule and the player
            // inventory stacked together, so every offset below stays right at any window size.
            int left = (editor.width - AllGuiTextures.SCHEDULE.getWidth()) / 2;
            int top = (editor.height - AllGuiTextures.SCHEDULE.getHeight() - AllGuiTextures.PLAYER_INVENTORY.getHeight()) / 2;
            click(mc, window, left + 100, top + 30);
            // The pointer is left over the instruction chooser so the scrolls below reach it
            // rather than another widget.
            mc.mouseHandler.onMove(window, left + 60, top + 155);
            // The loop scrolls once per registered instruction type, so the count follows the
            // list's size instead of a fixed number.
            for (int i = 0; i < Schedule.INSTRUCTION_TYPES.size(); i++) mc.mouseHandler.onScroll(window, 0, 1);
            // The address box is found among the editor's children by its row, top + 112.
            // orElseThrow fails the run if choosing deliver put no box there.
            EditBox address = editor.children().stream().filter(w -> w instanceof EditBox box && box.getY() == top + 112)
                    .map(EditBox.class::cast).findFirst().orElseThrow();
            // A click just inside the box's corner focuses it, so the typed characters go to it.
            click(mc, window, address.getX() + 1, address.getY() + 1);
            // Each character goes through charTyped, the way the window's text input delivers it.
            for (char c : "Mill Road".toCharArray()) mc.keyboardHandler.charTyped(window, c, 0);
            // Escape closes the editor, and the tick after it comes before the server's stack in
            // the user's hand is read.
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_PRESS, 0);
            server.tick(() -> true);
            // The schedule is read back from the server-side stack's data component in two ways.
            // It is parsed into a Schedule for the step count, instruction id and address, and
            // read as raw NBT for each entry's Id, Data.Text and Columns.
            CompoundTag tag = user.getMainHandItem().get(AllDataComponents.TRAIN_SCHEDULE);
            Schedule held = Schedule.fromTag(user.registryAccess(), tag);
            // getFirst and the cast to PostalEntry throw when the schedule has no steps or its
            // first step isn't a postal one, which ends the run with no line for this act.
            System.out.println("held schedule " + held.entries.size() + " " + held.entries.getFirst().instruction.getId().getPath()
                    + " to " + ((PostalEntry) held.entries.getFirst().instruction).loconautics$address());
            System.out.println("held entries " + tag.getList("Entries", Tag.TAG_COMPOUND).stream().map(CompoundTag.class::cast)
                    .map(e -> e.getCompound("Instruction").getString("Id") + " " + e.getCompound("Instruction").getCompound("Data")
                            .getString("Text") + " " + e.getList("Columns", Tag.TAG_COMPOUND)).toList());
            // Emptying the hand keeps this schedule out of the later acts.
            user.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }

        /** The user, sneaking, uses a schedule on two stations, Mill and Quay, each use adding a stop there; returns it. */
        private static ItemStack stamped(DedicatedServer server, ServerPlayer user, ServerLevel level) {
            // The track laid here stays in the world for the rest of the run.
            ClientJvm.layTrack(level, -10, 10, -40);
            ItemStack held = AllItems.SCHEDULE.asStack();
            // Mill is stamped first, at x 8, then Quay at x −2. So the returned schedule's first
            // stop is Mill, the one the editor turns into a delivery.
            for (BlockPos station : List.of(new BlockPos(8, 64, -39), new BlockPos(-2, 64, -39))) {
                // The user stands two blocks west of each station's centre and faces east toward
                // it.
                ClientJvm.stand(user, station.getX() - 1.5, 65, -36.5, -90, 0);
                ClientJvm.placeStation(server, user, level, station.offset(0, 0, -1), station);
                ((StationBlockEntity) level.getBlockEntity(station)).getStation().name = station.getX() > 0 ? "Mill" : "Quay";
                // The same stack goes back in hand on each pass, so the second use adds to the
                // stop the first use made.
                user.setItemInHand(InteractionHand.MAIN_HAND, held);
                // Sneaking is set only around the use, so later acts find the user standing.
                user.setShiftKeyDown(true);
                user.gameMode.useItemOn(user, level, held, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(station), Direction.UP, station, false));
                user.setShiftKeyDown(false);
                for (int i = 0; i < 5; i++) server.tick(() -> true);
            }
            // The returned stack is still in the user's hand; schedule puts it there again anyway.
            return held;
        }

        /**
         * A left click at window coordinates x, y. The move comes first so the press lands where
         * the pointer is.
         */
        private static void click(Minecraft mc, long window, double x, double y) {
            mc.mouseHandler.onMove(window, x, y);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
        }

        /** The map is open and drawn; then track is laid on a turntable's plate and its cog turns, assembling the plate. */
        private static void map(DedicatedServer server, Minecraft mc, ServerLevel level) {
            // The map is opened, with no parent and a callback that does nothing, and drawn for
            // one tick before the plate exists. So the finding depends on the map taking in track
            // that appears while it is open.
            mc.setScreen(new FullscreenMapScreen(null, (edge, along) -> { }));
            server.tick(() -> true);
            BlockPos pos = new BlockPos(30, 64, -30);
            TurntableBearingBlockEntity bearing = TrainFixtures.turntable(level, pos);
            // Track is set two blocks above the bearing, on the plate, before the cog turns, so
            // the assembly takes it along.
            level.setBlockAndUpdate(pos.above(2), AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO));
            KineticBlockEntity cog = bearing.getExtraKinetics();
            // A speed of 16 followed by onSpeedChanged(0) tells the cog it went from standing
            // still to turning.
            cog.setSpeed(16);
            cog.onSpeedChanged(0);
            for (int i = 0; i < 3; i++) server.tick(() -> true);
            // Both checks read the map renderer at the bearing's x and z. A cell that isn't empty
            // means the plate's track was drawn there, and an alpha under 255 is what this run
            // counts as colour rather than outline.
            System.out.println("plate track on the map " + !TrainMapRenderer.INSTANCE.isEmpty(pos.getX(), pos.getZ())
                    + ", in colour " + (TrainMapRenderer.INSTANCE.alphaAt(pos.getX(), pos.getZ()) < 255));
            // Closing the map leaves no screen open for the grab act, whose click goes to the
            // world.
            mc.setScreen(null);
        }

        /** The user, empty-handed, right-clicks a nozzle made a body of its own, which grabs it. */
        private static void grab(DedicatedServer server, Minecraft mc, ServerPlayer user, ServerLevel level) {
            // A one-element array lets the listener lambda write the result that the method reads.
            boolean[] drawn = new boolean[1];
            // Lowest priority plus the receive-canceled flag make this listener run after the
            // others and still see the event when one of them has canceled it. It therefore
            // records the crosshair layer's final state.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiLayerEvent.Pre.class, event -> {
                // Each crosshair render overwrites the flag, so it holds whether the latest frame
                // drew vanilla's crosshair.
                if (event.getName().equals(VanillaGuiLayers.CROSSHAIR)) drawn[0] = !event.isCanceled();
            });
            BlockPos block = new BlockPos(20, 70, 20);
            level.setBlock(block, LoconauticsRegistries.HOSE_NOZZLE.get().defaultBlockState(), 3);
            // Assembling the one-block box turns the nozzle into a body of its own. The click must
            // then aim at the body's block in its plot, not at the nozzle's old world position.
            BlockPos plot = SubLevelAssemblyHelper.assembleBlocks(level, block, List.of(block), new BoundingBox3i(20, 70, 20, 20, 70, 20))
                    .getPlot().getCenterBlock();
            // The user stands two blocks east of the nozzle and faces west, so the nozzle's east
            // face is toward them, matching the hit below.
            ClientJvm.stand(user, 22.5, 69, 20.5, 90, 0);
            server.tick(() -> true);
            // Read after one tick with nothing grabbed, this is the crosshair's state before the
            // grab.
            boolean before = drawn[0];
            // Setting hitResult directly aims the click at the plot block without turning the
            // camera.
            mc.hitResult = new BlockHitResult(Vec3.atCenterOf(plot), Direction.EAST, plot, false);
            long window = mc.getWindow().getWindow();
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            server.tick(() -> true);
            // The test expects true before the grab and false while grabbing.
            System.out.println("vanilla crosshair drawn " + before + ", while grabbing " + drawn[0]);
        }
    }
}
