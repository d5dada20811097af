// Stand-in for Minecraft: net.minecraft.network.chat.ComponentSerialization, components as JSON and on the network.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /** A component as its JSON text. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = StreamCodec.of(
        (buf, c) -> buf.writeUtf(toJson(c).toString(), 262144), buf -> fromJson(JsonParser.parseString(buf.readUtf(262144))));

    private ComponentSerialization() {
    }

    static JsonElement toJson(Component c) {
        JsonObject json = new JsonObject();
        if (c.getContents() instanceof TranslatableContents t) {
            json.addProperty("translate", t.getKey());
            if (t.getFallback() != null) json.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : t.getArgs())
                    with.add(arg instanceof Component a ? toJson(a) : arg instanceof Number n ? new JsonPrimitive(n)
                        : arg instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(String.valueOf(arg)));
                json.add("with", with);
            }
        } else {
            // Any other contents become empty text here, where Minecraft also writes keybind,
            // score, selector and NBT contents.
            json.addProperty("text", c.getContents() instanceof PlainTextContents p ? p.text() : "");
        }
        Style s = c.getStyle();
        if (s.getColor() != null) json.addProperty("color", s.getColor().serialize());
        if (s.bold() != null) json.addProperty("bold", s.bold());
        if (s.italic() != null) json.addProperty("italic", s.italic());
        if (s.underlined() != null) json.addProperty("underlined", s.underlined());
        if (s.strikethrough() != null) json.addProperty("strikethrough", s.strikethrough());
        if (s.obfuscated() != null) json.addProperty("obfuscated", s.obfuscated());
        if (s.getClickEvent() != null) {
            JsonObject click = new JsonObject();
            click.addProperty("action", s.getClickEvent().getAction().getSerializedName());
            click.addProperty("value", s.getClickEvent().getValue());
            json.add("clickEvent", click);
        }
        Component hoverText = s.getHoverEvent() == null ? null : s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
        if (hoverText != null) {
            JsonObject hover = new JsonObject();
            hover.addProperty("action", HoverEvent.Action.SHOW_TEXT.getName());
            hover.add("contents", toJson(hoverText));
            json.add("hoverEvent", hover);
        }
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            c.getSiblings().forEach(sibling -> extra.add(toJson(sibling)));
            json.add("extra", extra);
        }
        return json;
    }

    /** A plain string, number or boolean argument stays as it is; anything else is a component. */
    private static Object argFromJson(JsonElement json) {
        if (json instanceof JsonPrimitive p) return p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? p.getAsNumber() : p.getAsString();
        return fromJson(json);
    }

    static MutableComponent fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        if (json.isJsonArray()) {
            MutableComponent out = null;
            for (JsonElement e : json.getAsJsonArray()) out = out == null ? fromJson(e) : out.append(fromJson(e));
            return out == null ? Component.empty() : out;
        }
        if (!json.isJsonObject()) throw new JsonParseException("Don't know how to turn " + json + " into a Component");
        JsonObject o = json.getAsJsonObject();
        MutableComponent out;
        if (o.has("translate")) {
            JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) args[i] = argFromJson(with.get(i));
            String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
            out = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback, args));
        } else {
            out = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        Style style = Style.EMPTY;
        if (o.has("color")) style = style.withColor(TextColor.parseColor(o.get("color").getAsString()).result().orElse(null));
        if (o.has("bold")) style = style.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic")) style = style.withItalic(o.get("italic").getAsBoolean());
        if (o.has("underlined")) style = style.withUnderlined(o.get("underlined").getAsBoolean());
        if (o.has("strikethrough")) style = style.withStrikethrough(o.get("strikethrough").getAsBoolean());
        if (o.has("obfuscated")) style = style.withObfuscated(o.get("obfuscated").getAsBoolean());
        if (o.has("clickEvent")) {
            JsonObject click = o.getAsJsonObject("clickEvent");
            for (ClickEvent.Action a : ClickEvent.Action.values())
                if (a.getSerializedName().equals(click.get("action").getAsString())) style = style.withClickEvent(new ClickEvent(a, click.get("value").getAsString()));
        }
        if (o.has("hoverEvent") && o.getAsJsonObject("hoverEvent").has("contents"))
            style = style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJson(o.getAsJsonObject("hoverEvent").get("contents"))));
        out.setStyle(style);
        if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) out.append(fromJson(e));
        return out;
    }
}
