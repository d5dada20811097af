/*
 * Reports the trains in SableTrainRegistry that TrainResidency marks as having lost their body.
 * The bare command prints one line per such train, giving its short id, name, dimension and last
 * rail point, and returns how many there were. The find subcommand scans the same registry for the
 * first lost train whose full id begins with the given text, then prints the report built by
 * TrainResidency.findLost.
 */
package com.rallarel.loconautics.content.trainlookup.commands;

import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.joml.Vector3d;

/**
 * {@code /loconautics lost}: lists registered trains whose body is lost, with the rail
 * point each one was last at; {@code lost find <id prefix>} reports on a single one.
 */
public final class LostCommand {

    private LostCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("lost")
                .executes(LostCommand::list)
                .then(Commands.literal("find")
                        .then(Commands.argument("car", StringArgumentType.word())
                                .executes(LostCommand::find)));
    }

    private static int list(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        List<SableTrain> lost = SableTrainRegistry.all().stream()
                .filter(TrainResidency::bodyLost)
                .toList();
        if (lost.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No lost trains"), false);
            return 0;
        }
        for (SableTrain train : lost) {
            // The rail point is read only when the train has a car; otherwise the line says "no
            // rail point".
            Vector3d at = train.car() == null ? null : TrainResidency.railCursor(train.car());
            String where = at == null ? "no rail point"
                    : String.format(Locale.ROOT, "%.0f %.0f %.0f", at.x, at.y, at.z);
            String line = LogFormat.shortId(train.id()) + " " + train.name()
                    + " in " + train.level().dimension().location() + " at " + where;
            source.sendSuccess(() -> Component.literal(line), false);
        }
        // The command's result is the number of lost trains listed.
        return lost.size();
    }

    private static int find(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String key = StringArgumentType.getString(context, "car");
        for (SableTrain train : SableTrainRegistry.all()) {
            // The prefix is compared against the lowercase, hyphenated UUID string, and the first
            // lost train in registry order that matches wins.
            if (!TrainResidency.bodyLost(train) || !train.id().toString().startsWith(key)) continue;
            String line = TrainResidency.findLost(train);
            source.sendSuccess(() -> Component.literal(line), false);
            return 1;
        }
        source.sendFailure(Component.literal("no lost train id starts with " + key));
        return 0;
    }
}
