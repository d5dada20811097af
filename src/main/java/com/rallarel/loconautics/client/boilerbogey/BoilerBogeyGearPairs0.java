/*
 * Rig data for zero wheel pairs: three bones, no moving parts, two fixed parts and no animation
 * channels. Coordinates are in sixteenths of a block, since the renderers divide them by 16.
 */
package com.rallarel.loconautics.client.boilerbogey;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class BoilerBogeyGearPairs0 {
    private static final String[] NAMES = {"Bogey Block","Steel Frame","Bogey Chassis"};
    /**
     * -1 marks a root; bone 2 hangs under Steel Frame, so its chain is {1, 2}.
     */
    private static final int[] PARENT = {-1,-1,1};
    private static final float[][] ORIGIN = {{0.0f,16.0f,0.0f},{0.0f,16.0f,0.0f},{0.0f,29.0f,26.0f}};
    private static final String[] PART = new String[] {};
    private static final int[] PART_BONE = new int[] {};
    private static final float[][] PART_CENTER = new float[][] {};
    private static final String[] STATIC_PART = {"bogey_chassis_p0_0","bogey_chassis_p0_1"};
    private static final float[][] STATIC_CENTER = {{0.0f,18.0f,13.0f},{0.0f,18.0f,27.5f}};
    /**
     * Null channels make sample report zero offset and zero turn for every bone.
     */
    private static final float[][] ROT_TIME = {null,null,null};
    private static final float[][] ROT_VALUE = {null,null,null};
    private static final int[][] ROT_SMOOTH = {null,null,null};
    private static final float[][] POS_TIME = {null,null,null};
    private static final float[][] POS_VALUE = {null,null,null};
    private static final int[][] POS_SMOOTH = {null,null,null};

    static final BoilerBogeyGearVariant VARIANT = new BoilerBogeyGearVariant(NAMES,PARENT,ORIGIN,PART,PART_BONE,PART_CENTER,STATIC_PART,STATIC_CENTER,ROT_TIME,ROT_VALUE,ROT_SMOOTH,POS_TIME,POS_VALUE,POS_SMOOTH);

    private BoilerBogeyGearPairs0() {
    }
}
