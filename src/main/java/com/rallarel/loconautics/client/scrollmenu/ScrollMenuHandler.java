package com.rallarel.loconautics.client.scrollmenu;

import com.mojang.blaze3d.platform.InputConstants;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

// Client state machine for a Create-toolbelt-style scroll menu: scrolling moves
// the selection, releasing all of the menu's hold keys (or idling too long)
// confirms it. The selection is passed to onConfirm when it changed, or always
// for alwaysConfirm menus. Confirm closes with a soft fade, cancel with a
// faster one, forceClose instantly.
@OnlyIn(Dist.CLIENT)
public final class ScrollMenuHandler
{
    // Ticks without scrolling after which an open menu confirms itself.
    private static final int IDLE_TIMEOUT = 100;

    private static ScrollMenu current;

    private ScrollMenuHandler()
    {
    }

    /** The menu being animated (open or fading out), or null. */
    public static ScrollMenu current()
    {
        return current;
    }

    public static boolean isOpen()
    {
        return current != null && current.open;
    }

    /** Opens a menu if none is open; returns success. */
    public static boolean open(ScrollMenu menu)
    {
        // Only an open menu blocks a new one. A menu that is still fading out is replaced at once.
        if (current != null && current.open)
            return false;
        current = menu;
        // The fades restart from zero even when this menu object was shown before. Scale is not
        // reset.
        menu.alpha.setValue(0.0);
        menu.nameAlpha.setValue(0.0);
        return true;
    }

    public static boolean onScroll(int dir)
    {
        // Scrolling is consumed whenever a menu is current, including during its close fade.
        if (current == null)
            return false;
        // dir is an offset, so a value of 2 skips an entry. wrapped keeps the result in range.
        current.selected = current.wrapped(dir);
        current.idleTicks = 0;
        return true;
    }

    /** Confirms the menu and closes with the soft fade. */
    public static void confirm()
    {
        ScrollMenu s = current;
        if (s == null || !s.open)
            return;
        if (s.alwaysConfirm || s.selected != s.original)
            s.onConfirm.accept(s.selected);
        beginClose(0.4);
    }

    /** Cancels the menu and closes with a faster fade. */
    public static void cancel()
    {
        if (current != null)
            beginClose(0.7);
    }

    /** Closes instantly, without a fade. */
    public static void forceClose()
    {
        // No onConfirm call and no fade. The renderer stops drawing on the next frame.
        current = null;
    }

    private static void beginClose(double speed)
    {
        if (current != null)
        {
            current.open = false;
            current.closeSpeed = speed;
        }
    }

    public static void tick()
    {
        ScrollMenu s = current;
        if (s == null)
            return;
        if (s.open)
        {
            // An empty holdKeys array counts as released, so such a menu confirms on its first
            // tick.
            if (!holdKeyDown(s))
                confirm();
            else if (++s.idleTicks >= IDLE_TIMEOUT)
                confirm();
        }
        animate(s);
        // current() keeps returning the menu through the fade so the renderer can draw it. The
        // menu is dropped once alpha falls below 0.02.
        if (!s.open && s.alpha.getValue() < 0.02f)
            current = null;
    }

    private static boolean holdKeyDown(ScrollMenu s)
    {
        long win = Minecraft.getInstance().getWindow().getWindow();
        for (int key : s.holdKeys)
            if (InputConstants.isKeyDown(win, key))
                return true;
        return false;
    }

    private static void animate(ScrollMenu s)
    {
        // Fades in at a fixed speed; on close the fade uses the speed set by
        // confirm or cancel.
        s.alpha.chase(s.open ? 1 : 0, s.open ? 0.5 : s.closeSpeed, LerpedFloat.Chaser.EXP);
        s.scale.chase(s.open ? 1 : 0.9, 0.5, LerpedFloat.Chaser.EXP);
        s.nameAlpha.chase(1.0, 0.5, LerpedFloat.Chaser.EXP);
        s.alpha.tickChaser();
        s.scale.tickChaser();
        s.nameAlpha.tickChaser();
    }
}
