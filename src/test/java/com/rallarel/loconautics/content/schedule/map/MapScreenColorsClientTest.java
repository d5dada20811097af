/*
 * Runs each scenario in a client JVM of its own: ClientJvm.findings starts the nested class's
 * main, collects the lines it prints, and each test checks that one expected line is among them.
 * Play writes fixed colour bytes into MapColorStorage for three chunks 20 rows south of the
 * player, opens FullscreenMapScreen and ticks the server until the raster texture shows a non-zero
 * pixel at each chunk. Rejoin does this in two worlds in turn with different bytes, and requires
 * that the second world's pixel differ from the first. Both loops stop after 1200 ticks, so a map
 * that never shows the colour prints false and the assertion fails.
 */
package com.rallarel.loconautics.content.schedule.map;

import com.rallarel.loconautics.client.ClientJvm;
import com.rallarel.loconautics.content.schedule.map.client.FullscreenMapScreen;
import com.rallarel.loconautics.content.schedule.map.client.MapRasterTexture;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.fml.startup.ModLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user opens the fullscreen map: its polls ask the server for the colours of the chunks in view,
 * 400 at a time, and the colours of chunks far past the first 400 reach the map too. After the user
 * joins another world, the map there asks for that world's colours. The client
 * starts in a JVM of its own ({@link Play}), which reports one line a finding.
 */
class MapScreenColorsClientTest {

    @Test
    void theMapReceivesTheColoursOfChunksPastTheFirstFourHundred(@TempDir Path dir) throws Exception {
        // The report holds the printed lines of the child JVM; the assertion then looks for the
        // exact summary line that play() prints.
        List<String> report = ClientJvm.findings(dir, Play.class);
        ClientJvm.assertReported(report, "shown [true, true, true]");
    }

    @Test
    void theMapOfAnotherWorldAsksForItsOwnColours(@TempDir Path dir) throws Exception {
        // Rejoin prints one line that combines the results from both worlds.
        List<String> report = ClientJvm.findings(dir, Rejoin.class);
        ClientJvm.assertReported(report, "first world shown true, second world's colour shown true");
    }

    static final class Play {
        /** Rows of chunks south of the user's: far past the first 400 chunks of the view, out of the user's reach. */
        private static final int ROW = 20;
        /**
         * Column offsets east of the player's chunk; the shown flags are indexed the same way.
         */
        private static final int[] COLUMNS = {0, 2, 5};

        public static void main(String[] args) {
            // runAndExit wraps play() so the child JVM ends once the finding is printed.
            ClientJvm.runAndExit(() -> play());
        }

        private static void play() throws InterruptedException {
            DedicatedServer server = ClientJvm.startWorld();
            Minecraft mc = Minecraft.getInstance();
            ChunkPos at = mc.player.chunkPosition();
            // 256 bytes cover one chunk's 16 x 16 columns.
            byte[] stone = new byte[256];
            Arrays.fill(stone, (byte) 45);
            MapColorStorage store = MapColorStorage.get(server.server().overworld());
            // Colours go into storage directly, with no sampling of real blocks, so the map can
            // only show them by asking the server.
            for (int dx : COLUMNS) store.write(at.x + dx, at.z + ROW, stone);

            // No parent screen and a no-op edge callback.
            FullscreenMapScreen map = new FullscreenMapScreen(null, (edge, along) -> { });
            mc.setScreen(map);
            // The test places the raster origin 48 chunks west and north of the player's chunk,
            // with 16 pixels per chunk. For dx = 5 the pixel read is x = (5 + 48) * 16 = 848 and z
            // = (20 + 48) * 16 = 1088.
            int originX = at.x - 48, originZ = at.z - 48;
            boolean[] shown = new boolean[COLUMNS.length];
            // The loop ends early once all three flags are true.
            for (int t = 0; t < 1200 && !Arrays.equals(shown, new boolean[] {true, true, true}); t++) {
                server.tick(() -> true);
                // The sleep every 20 ticks gives the off-thread raster rebuild time to finish.
                if (t % 20 == 0) Thread.sleep(20); // the raster is rebuilt off the client thread
                // Until the texture exists as a DynamicTexture nothing is read. After that, a
                // non-zero RGBA at a chunk's north-west corner pixel counts as that chunk shown.
                if (mc.getTextureManager().getTexture(MapRasterTexture.TEXTURE_LOC) instanceof DynamicTexture texture)
                    for (int i = 0; i < COLUMNS.length; i++)
                        shown[i] = texture.getPixels().getPixelRGBA((at.x + COLUMNS[i] - originX) * 16, (at.z + ROW - originZ) * 16) != 0;
            }
            // This printed line is the finding the outer test matches.
            System.out.println("shown " + Arrays.toString(shown));
            server.stop();
        }
    }

    /** The user sees a chunk's colour on the map, leaves, joins another world and opens the map there. */
    static final class Rejoin {
        private static final int ROW = 20;

        public static void main(String[] args) {
            ClientJvm.runAndExit(() -> play());
        }

        private static void play() throws InterruptedException {
            // Both worlds are started from one client-side mod loader in the same JVM, so the
            // second world opens after leaving the first.
            ModLoader loader = ModLoader.load(Dist.CLIENT);
            // The first world has nothing earlier to differ from, so before is 0.
            int first = colourShown(DedicatedServer.start(loader, Path.of("world")), (byte) 45, 0);
            // The second world gets another byte and must show a pixel unlike the first world's.
            int second = colourShown(DedicatedServer.start(loader, Path.of("other")), (byte) 48, first);
            // A second world that still shows the first world's pixel counts as not shown.
            System.out.println("first world shown " + (first != 0) + ", second world's colour shown " + (second != 0 && second != first));
        }

        /** The pixel the map shows for a chunk given the colour in this world, once it shows one other than before; then the user leaves. */
        private static int colourShown(DedicatedServer server, byte colour, int before) throws InterruptedException {
            Minecraft mc = Minecraft.getInstance();
            ChunkPos at = mc.player.chunkPosition();
            byte[] colours = new byte[256];
            Arrays.fill(colours, colour);
            // One chunk, 20 rows south of the player's.
            MapColorStorage.get(server.server().overworld()).write(at.x, at.z + ROW, colours);
            mc.setScreen(new FullscreenMapScreen(null, (edge, along) -> { }));
            int pixel = 0;
            // The loop waits for a pixel that is non-zero and is not the pixel shown before.
            for (int t = 0; t < 1200 && (pixel == 0 || pixel == before); t++) {
                server.tick(() -> true);
                if (t % 20 == 0) Thread.sleep(20); // the raster is rebuilt off the client thread
                // With the origin 48 chunks back, the player's column 20 rows south sits at pixel
                // (48 * 16, (48 + 20) * 16) = (768, 1088).
                if (mc.getTextureManager().getTexture(MapRasterTexture.TEXTURE_LOC) instanceof DynamicTexture texture)
                    pixel = texture.getPixels().getPixelRGBA(48 * 16, (48 + ROW) * 16);
            }
            // Stopping the server is the user leaving before the next world starts.
            server.stop();
            return pixel;
        }
    }
}
