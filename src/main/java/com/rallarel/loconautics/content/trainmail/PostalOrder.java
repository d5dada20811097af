package com.rallarel.loconautics.content.trainmail;

import java.util.List;
import java.util.Set;

import net.createmod.catnip.data.Pair;
import net.minecraft.resources.ResourceLocation;

/**
 * ❖ Listing order for the two postal instruction types ❖
 *
 * <p>Moves Create's package delivery and retrieval instructions to the end of
 * a type list.
 */
public final class PostalOrder {

    private static final Set<ResourceLocation> POSTAL_IDS = Set.of(
        ResourceLocation.fromNamespaceAndPath("create", "package_delivery"),
        ResourceLocation.fromNamespaceAndPath("create", "package_retrieval"));

    private PostalOrder() {}

    /** Keeps the two postal types contiguous and strictly last (their relative order as given). */
    public static <T> void moveLast(List<Pair<ResourceLocation, T>> types) {
        // The list is already in order when every postal index comes after every other one, e.g.
        // [a, b, P, Q] gives lastOther 1 and firstPostal 2. With no postal types, firstPostal
        // stays at MAX_VALUE and the list is untouched.
        int lastOther = -1;
        int firstPostal = Integer.MAX_VALUE;
        for (int i = 0; i < types.size(); i++) {
            if (POSTAL_IDS.contains(types.get(i).getFirst()))
                firstPostal = Math.min(firstPostal, i);
            else
                lastOther = i;
        }
        if (firstPostal > lastOther)
            return;
        List<Pair<ResourceLocation, T>> postal = types.stream()
            .filter(p -> POSTAL_IDS.contains(p.getFirst()))
            .toList();
        // Removing and appending keeps the postal types in their given relative order. types must
        // be mutable.
        types.removeAll(postal);
        types.addAll(postal);
    }
}
