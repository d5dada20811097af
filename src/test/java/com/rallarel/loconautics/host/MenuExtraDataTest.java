package com.rallarel.loconautics.host;

import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleMenu;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.ModLoader;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A menu the server opens with extra data is built on the player's client from that data. The
 * client start runs in a JVM of its own, as in ClientStartTest, and reports what its menu holds.
 */
class MenuExtraDataTest {

    @Test
    void theClientMenuReadsBackTheDataTheServerWrote(@TempDir Path dir) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(arg -> arg.startsWith("-javaagent:"))
                .forEach(command::add);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), ClientSide.class.getName(), "--client"));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        List<String> report;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            report = out.lines().toList();
        }
        assertEquals(0, process.waitFor(), String.join("\n", report));
        assertTrue(report.contains("client axle left frequency 1 coal"), String.join("\n", report));
    }

    /** A client whose player opens a bearing axle's menu on the server. */
    static final class ClientSide {
        public static void main(String[] args) {
            try {
                ModLoader.load(Dist.CLIENT);
                ServerLevel level = TestServer.level();
                GameProfile profile = new GameProfile(UUID.randomUUID(), "client");
                Minecraft client = Minecraft.getInstance();
                client.level = new ClientLevel(level.dimension(), level.registryAccess(), level.dimensionType());
                client.player = new LocalPlayer(client.level, profile);
                FakePlayer player = new FakePlayer(level, profile);
                BlockPos pos = new BlockPos(7400, 64, 7400);
                BlockState axle = LoconauticsRegistries.BEARING_AXLE.get().defaultBlockState();
                level.setBlockAndUpdate(pos, axle);
                client.level.setBlockAndUpdate(pos, axle); // the client's copy of the chunk
                ((BearingAxleBlockEntity) level.getBlockEntity(pos)).setLeftFrequency(new ItemStack(Items.COAL), ItemStack.EMPTY);

                useOn(player, ItemStack.EMPTY, pos, Direction.SOUTH);
                if (client.player.containerMenu instanceof BearingAxleMenu menu && menu.contentHolder == client.level.getBlockEntity(pos)) {
                    System.out.println("client axle left frequency " + menu.ghostInventory.getStackInSlot(0));
                }
            } catch (Throwable t) {
                t.printStackTrace(System.out);
                System.exit(1);
            }
            System.exit(0);
        }
    }
}
