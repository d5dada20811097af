/*
 * Builds two Brigadier command trees each time the command registration event fires. The /dbgloco
 * tree is a literal gated at permission level 2, and each debug class extends it by adding its own
 * branches before it is registered. The /loconautics root is also gated at level 2, and lookup
 * wraps each of its subcommands with a level 4 requirement. A source must meet both the root's
 * check and the child's, so in effect every lookup subcommand needs level 4. Each tree is complete
 * before it is passed to the dispatcher.
 */
package com.rallarel.loconautics.registry;

import com.rallarel.loconautics.config.command.ConfigCommand;
import com.rallarel.loconautics.content.bearingaxle.AxleDebugCommand;
import com.rallarel.loconautics.content.cerisene.CeriseneDebugCommand;
import com.rallarel.loconautics.content.hose.rope.HoseDebugCommand;
import com.rallarel.loconautics.content.knuckle.KnuckleTuning;
import com.rallarel.loconautics.content.trainlookup.commands.FindCommand;
import com.rallarel.loconautics.content.trainlookup.commands.HistoryCommand;
import com.rallarel.loconautics.content.trainlookup.commands.LostCommand;
import com.rallarel.loconautics.content.trainlookup.commands.RemoveCommand;
import com.rallarel.loconautics.content.trainlookup.commands.RetrieveCommand;
import com.rallarel.loconautics.content.trainlookup.commands.TrainArguments;
import com.rallarel.loconautics.foundation.debug.SteerTrace;
import com.rallarel.loconautics.trainphysics.debug.CartStateCommand;
import com.rallarel.loconautics.trainphysics.debug.GhostConsistTrace;
import com.rallarel.loconautics.trainphysics.debug.GhostGapTrace;
import com.rallarel.loconautics.trainphysics.debug.GraphDump;
import com.rallarel.loconautics.trainphysics.debug.IsTrainCommand;
import com.rallarel.loconautics.trainphysics.debug.LengthTrace;
import com.rallarel.loconautics.trainphysics.debug.PoseTweakCommand;
import com.rallarel.loconautics.trainphysics.debug.PurgeTrainCommand;
import com.rallarel.loconautics.trainphysics.debug.RailDebug;
import com.rallarel.loconautics.trainphysics.debug.SpawnCartCommand;
import com.rallarel.loconautics.trainphysics.debug.TeleportDebug;
import com.rallarel.loconautics.trainphysics.debug.force.ForceDebugCommand;
import com.rallarel.loconautics.trainphysics.portal.PortalTrace;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Registers the mod's command trees: the {@code /dbgloco} debug tree and the {@code /loconautics} tree
 * whose train lookup subcommands come from {@code content.trainlookup.commands}.
 */
@EventBusSubscriber(modid = "loconautics")
public final class LoconauticsCommands {

    /** Operator-level sibling of the debug tree's permission. */
    private static final int LOOKUP_PERMISSION = 4;
    /**
     * Level 2 gates the roots of both trees; the lookup subcommands raise this further through
     * LOOKUP_PERMISSION.
     */
    private static final int DEBUG_PERMISSION = 2;

    private LoconauticsCommands() {
    }

    /**
     * Fresh builders are created on every call, so nothing from an earlier registration is carried
     * into these trees.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Debug verbs: each debug tool adds its own branches under /dbgloco.
        LiteralArgumentBuilder<CommandSourceStack> debug = Commands.literal("dbgloco")
                .requires(source -> source.hasPermission(DEBUG_PERMISSION));
        // Each call adds children to the shared debug builder, and all of them must be attached
        // before register below, because the dispatcher takes the builder as it stands at that
        // moment.
        RailDebug.addBranches(debug);
        SpawnCartCommand.addBranch(debug);
        TeleportDebug.addBranch(debug);
        KnuckleTuning.addBranch(debug);
        SteerTrace.addBranch(debug);
        PortalTrace.addBranch(debug);
        AxleDebugCommand.addBranch(debug);
        CeriseneDebugCommand.addBranch(debug);
        GraphDump.addBranch(debug);
        PurgeTrainCommand.addBranch(debug);
        IsTrainCommand.addBranch(debug);
        CartStateCommand.addBranch(debug);
        PoseTweakCommand.addBranch(debug);
        LengthTrace.addBranch(debug);
        GhostGapTrace.addBranch(debug);
        GhostConsistTrace.addBranch(debug);
        ForceDebugCommand.addBranch(debug);
        HoseDebugCommand.addBranch(debug);
        // ConfigCommand contributes two separate branches through these two calls.
        ConfigCommand.addBranch(debug);
        ConfigCommand.addResetBranch(debug);
        event.getDispatcher().register(debug);

        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("loconautics")
                .requires(source -> source.hasPermission(DEBUG_PERMISSION));

        // Each build() returns a literal builder that lookup gates at level 4 before it is
        // attached to the root.
        root.then(lookup(RetrieveCommand.build()));
        root.then(lookup(FindCommand.build()));
        root.then(lookup(HistoryCommand.build()));
        root.then(lookup(RemoveCommand.build()));
        root.then(lookup(LostCommand.build()));
        // Teleport to a train picked by name.
        root.then(lookup(Commands.literal("teleport")
                .then(Commands.argument("train", StringArgumentType.greedyString())
                .suggests(TrainArguments::suggestTrain)
                .executes(FindCommand::teleport))));

        // The root is registered only after all its children are attached. These include the
        // teleport branch, whose greedy train argument takes the rest of the input, so train names
        // may contain spaces but nothing can follow them.
        event.getDispatcher().register(root);
    }

    /**
     * Wraps a branch with the level 4 check; Brigadier's requires replaces any requirement the
     * builder already had, so a check set inside a build() method is overwritten here.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> lookup(
            LiteralArgumentBuilder<CommandSourceStack> branch) {
        return branch.requires(source -> source.hasPermission(LOOKUP_PERMISSION));
    }
}
