/*
 * Runs the real client's screens in a JVM of its own and checks the lines that JVM prints. start
 * runs Screens once before any test and keeps its output in report. Each test only asks that an
 * expected line appear there, so all tests share one run. Screens.main loads the mods as a client,
 * starts a world, then runs config, ponder and lever in that order on the one Minecraft instance.
 * Each job ends with setScreen(null), so the next job starts with no screen, and the server is
 * stopped last.
 */
package com.rallarel.loconautics.client.screens;


import com.mojang.blaze3d.platform.NativeImage;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.client.ClientJvm;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPartType;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import com.rallarel.loconautics.network.packets.controls.selector.LeverSelectorApplyPacket;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.createmod.catnip.config.ui.BaseConfigScreen;
import net.createmod.catnip.config.ui.ConfigScreen;
import net.createmod.catnip.config.ui.ConfigScreenList;
import net.createmod.catnip.config.ui.SubMenuConfigScreen;
import net.createmod.catnip.gui.ScreenOpener;
import net.createmod.catnip.gui.widget.BoxWidget;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.fml.startup.ModLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The client's screens as the user meets them: the mod's config screen and the row it adds to
 * Create's Trains config, a Ponder scene played to its end, and a lever's hold display. The client
 * loads once per JVM, so the jobs run in a JVM of their own ({@link Screens}), which prints one line
 * per finding.
 */
class ClientScreensTest {
    /**
     * Lines printed by the Screens JVM. start fills it once and every test only reads it.
     */
    private static List<String> report;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // One child run serves the whole class, so no test starts a client of its own.
        report = ClientJvm.findings(dir, Screens.class);
    }

    /**
     * Delegates to ClientJvm with the shared report, so the strings the tests pass are written to
     * match what Screens prints.
     */
    private static void assertReported(String line) {
        ClientJvm.assertReported(report, line);
    }

    /**
     * The mod list's config button opens a row per config, labelled by its type alone; the server
     * config shows a row per section with its own edit label, and a row opens its section.
     */
    @Test
    void theConfigScreenShowsARowPerConfigAndPerSection() {
        // The labels are the translation keys that key() pulls from each row's button, in button
        // order. config() counts on the server row being last when it presses types.getLast().
        assertReported("config rows [neoforge.configuration.uitext.type.common, neoforge.configuration.uitext.type.client, "
                + "neoforge.configuration.uitext.type.server]");
        // 12 is the number of section buttons found after the server row is pressed. The label is
        // that of the first section button, the one config() presses next.
        assertReported("server sections 12 edit neoforge.configuration.uitext.sectiontext");
        // After the first section is pressed, this line holds the class of the opened screen, its
        // title key and how many rows its first OptionsList child has.
        assertReported("opened LoconauticsConfigScreen loconautics.configuration.foundation rows 2");
    }

    /** The mod's row comes first in Create's Trains config, and its button opens the mod's config there. */
    @Test
    void createsTrainsConfigOpensTheModsConfig() {
        assertReported("trains first row LoconauticsEntry");
        // The screen opened by the Trains row's button and ConfigScreen.modID, both read before
        // the box click, then the section count once the last BoxWidget has been clicked.
        assertReported("redirect opened BaseConfigScreen loconautics, server sections 12");
    }

    /**
     * The target scene of a gauge lever (the boiler plugin's) plays to its end: the block it put
     * last stays in the scene's level, and each powered target was pointed out.
     */
    @Test
    void aPonderScenePlaysToItsEndAndKeepsWhatItPlaced() {
        // The line holds the scene id, whether it finished within 2000 ticks, the block at scene
        // position (2, 1, 1) and the number of redstone indicators.
        assertReported("ponder panel_targets finished true target create:sticker redstone 3");
    }

    /** A brass lever grabbed by the user draws its hold display in a skin recoloured for its handle, not the plain sheet. */
    @Test
    void aBrassLeversHoldSkinIsRecoloured() {
        // The id is hold_gui/2_ followed by PALETTE_COLORS - 1, so the 34 expected here holds only
        // while PanelPartType.PALETTE_COLORS is 35. The 2 is the same value the lever job sends in
        // its LeverSelectorApplyPacket.
        assertReported("brass lever skin loconautics:hold_gui/2_34 handle recoloured true");
    }

    /** Loads the mods as a client, starts the world with the client's user in it, and plays the jobs. */
    static final class Screens {
        /**
         * The child JVM's entry point. The order matters because every job uses the single
         * Minecraft instance and this one server. If a job throws, server.stop() is never reached.
         */
        public static void main(String[] args) {
            ClientJvm.runAndExit(() -> {
                ModLoader loader = ModLoader.load(Dist.CLIENT);
                // The server's ticks drive the ponder scene and the lever packet below.
                DedicatedServer server = DedicatedServer.start(loader, Path.of("world"));
                config(loader.container(LoconauticsConstants.MOD_ID));
                ponder(server);
                lever(server);
                server.stop();
            });
        }

        /**
         * Walks the mod's config screens by pressing buttons directly, then reaches Create's
         * Trains screen with a real mouse click. It prints one line per step.
         */
        private static void config(ModContainer container) {
            Minecraft mc = Minecraft.getInstance();
            // orElseThrow ends the whole run if the mod registers no IConfigScreenFactory. The
            // parent screen is null.
            mc.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null));
            List<Button> types = buttons(mc);
            System.out.println("config rows " + types.stream().map(button -> key(button.getMessage())).toList());
            // Pressing the last row replaces mc.screen, so buttons() is called again below to read
            // the new screen.
            types.getLast().onPress();
            List<Button> sections = buttons(mc);
            System.out.println("server sections " + sections.size() + " edit " + key(sections.getFirst().getMessage()));
            sections.getFirst().onPress();
            System.out.println("opened " + mc.screen.getClass().getSimpleName() + " " + key(mc.screen.getTitle())
                    + " rows " + ((OptionsList) mc.screen.children().getFirst()).children().size());

            // Create's server config, its Trains section opened.
            ScreenOpener.open(new BaseConfigScreen(null, "create"));
            // Built with the BaseConfigScreen just opened as its parent.
            ScreenOpener.open(new SubMenuConfigScreen(mc.screen, "Trains", ModConfig.Type.SERVER));
            // This cast likewise assumes the list is the first child.
            ConfigScreenList list = (ConfigScreenList) mc.screen.children().getFirst();
            System.out.println("trains first row " + list.children().getFirst().getClass().getSimpleName());
            // Drawn once, the row puts its button in place; the user clicks it.
            mc.screen.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), 0, 0, 0);
            long window = mc.getWindow().getWindow();
            // The point is 100 px in from the right edge and 20 px below the list's top, where the
            // first row's button has to sit after the render above. If the row or its button
            // moves, the click misses.
            mc.mouseHandler.onMove(window, mc.screen.width - 100, list.getY() + 20);
            // Only a press is sent, with no release. The screen it opens is read straight after.
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            // Read now, because the box click below replaces mc.screen.
            String opened = mc.screen.getClass().getSimpleName() + " " + ConfigScreen.modID;
            // The config buttons follow the types: common, client, server.
            ((BoxWidget) mc.screen.children().getLast()).onClick(0, 0);
            System.out.println("redirect opened " + opened + ", server sections "
                    + ((ConfigScreenList) mc.screen.children().getFirst()).children().size());
            // Leaves no screen open for the ponder job.
            mc.setScreen(null);
        }

        /**
         * Gathers every Button in every row of each OptionsList child, in row order and then
         * widget order. A screen with no OptionsList gives an empty list, and getFirst or getLast
         * in config() would then throw.
         */
        private static List<Button> buttons(Minecraft mc) {
            List<Button> buttons = new ArrayList<>();
            for (GuiEventListener child : mc.screen.children()) {
                if (child instanceof OptionsList options) {
                    options.children().forEach(row -> row.children().stream().filter(Button.class::isInstance)
                            .forEach(button -> buttons.add((Button) button)));
                }
            }
            return buttons;
        }

        /**
         * Reports the translation key when the text is translatable, so the line does not depend
         * on the loaded language. Any other text falls back to its plain string.
         */
        private static String key(Component text) {
            return text.getContents() instanceof TranslatableContents translatable ? translatable.getKey() : text.getString();
        }

        /** Ponder opened on a gauge lever, as its ponder key does; the target scene is played tick by tick. */
        private static void ponder(DedicatedServer server) {
            PonderUI ui = PonderUI.of(BoilerBlocks.GAUGE_LEVER_ITEM.getId());
            ScreenOpener.open(ui);
            List<PonderScene> scenes = ui.getScenes();
            // Picks the panel_targets scene by id. If several match, the last one wins. If none
            // matches, setActiveScene is never called and whichever scene was already active gets
            // reported.
            for (int i = 0; i < scenes.size(); i++) {
                if (scenes.get(i).getSceneId().equals("panel_targets")) {
                    ui.setActiveScene(i);
                }
            }
            PonderScene scene = ui.getActiveScene();
            // The loop stops at 2000 ticks even if the scene never finishes, and the printed
            // finished flag shows which way it ended.
            for (int tick = 0; tick < 2000 && !scene.isFinished(); tick++) {
                server.tick(() -> true);
            }
            System.out.println("ponder " + scene.getSceneId() + " finished " + scene.isFinished() + " target "
                    + BuiltInRegistries.BLOCK.getKey(scene.getWorld().getBlockState(new BlockPos(2, 1, 1)).getBlock())
                    + " redstone " + scene.getIndicators().stream().filter(indicator -> indicator.kind().equals("redstone")).count());
            Minecraft.getInstance().setScreen(null);
        }

        /**
         * A lever the user puts on stone, re-skinned brass with the last handle colour as its selector
         * does, then grabbed: the frame draws its hold display.
         */
        private static void lever(DedicatedServer server) {
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            // The user stands west of where the lever goes, within reach.
            ClientJvm.stand(user, 0.5, 64, 0.5, -90, 0);
            // The user places a lever on stone and gets back its panel.
            PanelBlockEntity panel = ClientJvm.lever(user, server.server().overworld());
            BlockPos pos = panel.getBlockPos();
            // The first slot holding a part is the lever just placed. orElseThrow ends the run if
            // the panel is empty.
            PanelSlot slot = Arrays.stream(panel.slots()).filter(panel::hasPart).findFirst().orElseThrow();
            // Sent from the client the way the selector does it: the slot's ordinal, 2, the last
            // palette index and the default style and options.
            PacketDistributor.sendToServer(new LeverSelectorApplyPacket(pos, slot.ordinal(), 2, PanelPartType.PALETTE_COLORS - 1,
                    LeverPart.DEFAULT_STYLE, LeverPart.DEFAULT_OPTIONS));
            // One server tick so the packet is handled before the lever is grabbed.
            server.tick(() -> true);

            long window = mc.getWindow().getWindow();
            ClientJvm.grabLever(server);
            // The id rebuilt from the same 2 and last palette index the packet carried.
            ResourceLocation skin = LoconauticsConstants.id("hold_gui/2_" + (PanelPartType.PALETTE_COLORS - 1));
            // The handle's strip of the sheet, a brass pixel before the recolour.
            System.out.println("brass lever skin " + skin + " handle recoloured " + (mc.getTextureManager().getTexture(skin)
                    instanceof DynamicTexture built && built.getPixels().getPixelRGBA(10, 20) != sheetPixel(mc, 10, 20)));
            // The right button is released, so the grab does not stay held after the job.
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
        }

        /**
         * Opens the sheet resource anew on each call and closes both the stream and the image.
         * getResourceOrThrow throws if the resource is missing, and a read failure is rethrown
         * unchecked.
         */
        private static int sheetPixel(Minecraft mc, int x, int y) {
            try (InputStream in = mc.getResourceManager().getResourceOrThrow(LoconauticsConstants.id("textures/gui/hold/value.png")).open();
                 NativeImage sheet = NativeImage.read(in)) {
                return sheet.getPixelRGBA(x, y);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
