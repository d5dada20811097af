// Stand-in for Catnip: net.createmod.catnip.lang.LangBuilder, builds one text line piece by piece.
package net.createmod.catnip.lang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class LangBuilder {
    private final String namespace;
    private MutableComponent component;

    public LangBuilder(String namespace) {
        this.namespace = namespace;
    }

    public LangBuilder translate(String key, Object... args) {
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            resolved[i] = args[i] instanceof LangBuilder b ? b.component() : args[i];
        return add(Component.translatable(namespace + "." + key, resolved));
    }

    public LangBuilder text(String text) {
        return add(Component.literal(text));
    }

    public LangBuilder add(Component other) {
        if (component == null)
            component = Component.empty();
        component.append(other);
        return this;
    }

    public LangBuilder style(ChatFormatting format) {
        if (component == null)
            component = Component.empty();
        component = component.withStyle(format);
        return this;
    }

    public MutableComponent component() {
        return component == null ? Component.empty() : component;
    }

    public String string() {
        return component().getString();
    }

    public void addTo(List<? super MutableComponent> tooltip) {
        tooltip.add(component());
    }

    public void forGoggles(List<? super MutableComponent> tooltip) {
        forGoggles(tooltip, 0);
    }

    public void forGoggles(List<? super MutableComponent> tooltip, int indents) {
        tooltip.add(Component.literal(" ".repeat(4 + indents)).append(component()));
    }
}
