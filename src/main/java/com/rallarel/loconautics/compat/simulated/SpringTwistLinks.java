package com.rallarel.loconautics.compat.simulated;

import com.rallarel.loconautics.trainphysics.coupling.TwistLink;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlock;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Builds twist links from Simulated springs. Touches Simulated types directly,
 * so only use it while Simulated is loaded.
 */
public final class SpringTwistLinks {

    private SpringTwistLinks() {}

    /**
     * The spring's twist link, or {@code null} for a non-controller end and for a
     * spring without a paired partner.
     */
    @Nullable
    public static TwistLink link(ServerSubLevel own, SpringBlockEntity spring) {
        UUID partnerSubLevel = spring.getPartnerSubLevelID();
        SpringBlockEntity partner = spring.getPairedSpring();
        // Only the controller end yields a link, and only with both a partner sub-level ID and a
        // paired spring.
        if (!spring.isController() || partnerSubLevel == null || partner == null) {
            return null;
        }
        return new TwistLink(
                own.getUniqueId(), spring.getCenter(),
                partnerSubLevel, partner.getCenter(),
                TwistLink.Kind.SPRING, strength(spring.getBlockState().getValue(SpringBlock.SIZE)), null);
    }

    /** Link strength for each spring size. */
    private static double strength(SpringBlock.Size size) {
        // Strength halves with each size step down. Without a default branch, adding a size
        // constant fails to compile until it is given a value here.
        return switch (size) {
            case LARGE -> 1.0;
            case MEDIUM -> 0.5;
            case SMALL -> 0.25;
        };
    }
}
