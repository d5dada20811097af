// Stand-in for Sable: dev.ryanhcode.sable.api.command.SubLevelArgumentType, a command argument naming sub-levels by @ selector or id.
package dev.ryanhcode.sable.api.command;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.command.argument.SubLevelSelectorType;
import dev.ryanhcode.sable.command.argument.SubLevelSuggestionProvider;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class SubLevelArgumentType implements ArgumentType<SubLevelArgumentType.Selector> {
    private static final LiteralMessage INVALID = new LiteralMessage("Expected a sub-level selector or id");

    /** A parsed selector: a selector type, or one sub-level id. */
    public static final class Selector {
        @Nullable
        private final SubLevelSelectorType type;
        @Nullable
        private final UUID id;

        private Selector(@Nullable SubLevelSelectorType type, @Nullable UUID id) {
            this.type = type;
            this.id = id;
        }

        public List<ServerSubLevel> getSubLevels(CommandSourceStack source) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(source.getLevel());
            List<ServerSubLevel> out = new ArrayList<>();
            if (container == null) return out;
            if (this.id != null) {
                ServerSubLevel sub = container.getSubLevel(this.id);
                if (sub != null) out.add(sub);
                return out;
            }
            switch (this.type) {
                case ALL -> out.addAll(container.getAllSubLevels());
                case NEAREST -> {
                    Vec3 at = source.getPosition();
                    container.getAllSubLevels().stream()
                            .min(Comparator.comparingDouble(s -> s.logicalPose().position().distanceSquared(at.x, at.y, at.z)))
                            .ifPresent(out::add);
                }
                case VIEWED -> {
                    if (source instanceof SubLevelSuggestionProvider provider && provider.getSelectedSubLevel() instanceof ServerSubLevel sub) out.add(sub);
                }
            }
            return out;
        }
    }

    public static SubLevelArgumentType subLevels() {
        return new SubLevelArgumentType();
    }

    public static List<ServerSubLevel> getSubLevels(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Selector.class).getSubLevels(context.getSource());
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char c = reader.canRead() ? reader.read() : ' ';
            for (SubLevelSelectorType type : SubLevelSelectorType.values()) {
                if (type.getChar() == c) return new Selector(type, null);
            }
            throw new CommandSyntaxException(INVALID, reader.getString(), reader.getCursor());
        }
        String text = reader.readUnquotedString();
        try {
            return new Selector(null, UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException(INVALID, reader.getString(), reader.getCursor());
        }
    }
}
