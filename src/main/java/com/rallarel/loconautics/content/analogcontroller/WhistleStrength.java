package com.rallarel.loconautics.content.analogcontroller;

// Duck interface for setting the strength a whistle sounds at.
public interface WhistleStrength {

    /**
     * The loconautics$ prefix keeps the method from clashing with names on the implementing class.
     */
    void loconautics$setStrength(float strength);
}
