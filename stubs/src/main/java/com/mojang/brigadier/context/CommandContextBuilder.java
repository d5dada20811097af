// Stand-in for Brigadier: com.mojang.brigadier.context.CommandContextBuilder, a command context while it is being parsed.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContextBuilder(S source) {
        this.source = source;
    }

    public S getSource() { return source; }
    public List<ParsedCommandNode<S>> getNodes() { return nodes; }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) { arguments.put(name, argument); return this; }
    /**
     * This only appends the node, unlike Brigadier, which also widens the context's overall range
     * to cover it and takes on the node's redirect modifier and fork flag.
     */
    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange range) { nodes.add(new ParsedCommandNode<>(node, range)); return this; }
    public CommandContextBuilder<S> withCommand(Command<S> command) { this.command = command; return this; }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> out = new CommandContextBuilder<>(source);
        out.arguments.putAll(arguments);
        out.nodes.addAll(nodes);
        out.command = command;
        return out;
    }

    public CommandContext<S> build(String input) { return new CommandContext<>(source, input, arguments, command, nodes); }
}
