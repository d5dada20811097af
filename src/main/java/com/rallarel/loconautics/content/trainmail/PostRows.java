package com.rallarel.loconautics.content.trainmail;

import com.simibubi.create.foundation.utility.CreateLang;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.data.Glob;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * ❖ Shared texts and patterns for the two rows a POST card holds ❖
 *
 * <p>The operator's words are shown wrapped in quotes; an empty row shows the
 * {@code any} word instead.
 */
public final class PostRows {

    /** Station row data key. */
    public static final String STATION_KEY = "PostStation";

    /** Address row data key. */
    public static final String NAME_KEY = "Text";

    private PostRows() {}

    /** Glob to regex; an empty address means any address. */
    public static String nameRegex(String name) {
        // A blank address, including whitespace only, becomes "*", so it matches every address.
        return Glob.toRegexPattern(name.isBlank() ? "*" : name, "");
    }

    /** Glob to regex; an empty station means any station and yields {@code null}. */
    @Nullable
    public static String stationRegex(String station) {
        // A blank station yields null rather than a match-all pattern, so callers must read null
        // as any station.
        return station.isBlank() ? null : Glob.toRegexPattern(station, "");
    }

    /** Title lines for a delivery entry. */
    public static List<Component> deliverTitle(String station, String address) {
        // deliverTitle and fetchTitle differ only in the verb line, so keep the four-line layout
        // in step.
        List<Component> title = new ArrayList<>();
        title.add(Component.translatable("loconautics.schedule.post.title.office").withStyle(ChatFormatting.GOLD));
        title.add(quoted(station, "loconautics.schedule.post.any_station"));
        title.add(gray("loconautics.schedule.post.title.deliver"));
        title.add(quoted(address, "loconautics.schedule.post.any_address"));
        return title;
    }

    /** Title lines for a fetch entry. */
    public static List<Component> fetchTitle(String station, String address) {
        List<Component> title = new ArrayList<>();
        title.add(Component.translatable("loconautics.schedule.post.title.office").withStyle(ChatFormatting.GOLD));
        title.add(quoted(station, "loconautics.schedule.post.any_station"));
        title.add(gray("loconautics.schedule.post.title.fetch"));
        title.add(quoted(address, "loconautics.schedule.post.any_address"));
        return title;
    }

    /** The station row's tooltip. */
    public static List<Component> stationTooltip(boolean deliver) {
        // Keys are built from the verb, e.g. "loconautics.schedule.post.deliver.station.1", so
        // both verbs need all of their keys translated.
        String verb = deliver ? "deliver" : "fetch";
        return List.of(
            Component.translatable("loconautics.schedule.post.station"),
            gray("loconautics.schedule.post.wildcard"),
            darkGray("loconautics.schedule.post." + verb + ".station.1"),
            darkGray("loconautics.schedule.post." + verb + ".station.2"));
    }

    /** The address row's tooltip. */
    public static List<Component> addressTooltip(boolean deliver) {
        String verb = deliver ? "deliver" : "fetch";
        return List.of(
            Component.translatable("loconautics.schedule.post.address"),
            gray("loconautics.schedule.post.wildcard"),
            darkGray("loconautics.schedule.post." + verb + ".address.1"),
            darkGray("loconautics.schedule.post." + verb + ".address.2"));
    }

    /**
     * An operator's word wrapped in quotes, or the {@code any} word when they
     * left it empty.
     */
    private static Component quoted(String text, String anyKey) {
        // Uses the same isBlank test as the regex helpers, so a whitespace-only row both shows and
        // matches as any.
        return CreateLang.translateDirect("generic.in_quotes",
            text.isBlank() ? Component.translatable(anyKey) : Component.literal(text));
    }

    private static Component gray(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.GRAY);
    }

    private static Component darkGray(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.DARK_GRAY);
    }
}
