/*
 * Draws a banner sprite over the first row of the creative item grid, with the given title on a
 * backing fill, but only while the grid is scrolled to row 0. The pointer drives the sprite's
 * animation: render calls setPlaying every frame, which looks up the GUI sprite and pauses or
 * resumes its ticker when the ticker is a PausableSpriteTicker. currentRow is a public static that
 * this class only reads, and CreativeSectionBanners reads the same value, so both follow one
 * scroll position.
 */
package com.rallarel.loconautics.client.gui;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.client.sprite.PausableSpriteTicker;
import com.rallarel.loconautics.client.sprite.SpriteTickerHolder;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.renderer.texture.SpriteTicker;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Animated banner drawn over the top row of the creative tab's item grid. **/
public final class CreativeTabBanner {

    public static final ResourceLocation SPRITE = LoconauticsConstants.id("banner");

    // size of the banner, one row of the creative item grid
    private static final int WIDTH = 162;
    private static final int HEIGHT = 18;
    private static final int TITLE_BACKGROUND = 0xC0140F0C;
    private static final int TITLE_LIGHT = 0xFFF2E4C8;
    private static final int TITLE_DARK = 0xFF8C3A2A;
    // row the creative item grid is scrolled to; the banner only shows at the top
    public static int currentRow = 0;

    private CreativeTabBanner() {

    }

    public static void render(CreativeModeInventoryScreen screen, GuiGraphics graphics, int mouseX, int mouseY, Component title) {
        if (currentRow != 0) {
            // Pausing before returning keeps the animation from running while the banner is
            // scrolled out of view.
            setPlaying(false);
            return;
        }
        // The hover test is half-open. With guiLeft 100, left is 108, so mouseX 269 counts as
        // inside and 270 does not.
        int left = screen.getGuiLeft() + 8;
        int top = screen.getGuiTop() + 17;
        // the banner animation only plays while hovered
        setPlaying(((mouseX >= left) && (mouseX < left + WIDTH)) && ((mouseY >= top) && (mouseY < top + HEIGHT)));

        PoseStack ps = graphics.pose();
        ps.pushPose();

        ps.translate(left, top, 0);
        RenderSystem.enableDepthTest();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        graphics.blitSprite(SPRITE, 0, 0, WIDTH, HEIGHT);
        Font font = Minecraft.getInstance().font;
        // The backing runs from 2 to the title width plus 8. A title 40 wide, drawn from x 5, ends
        // at 45, which leaves 3 pixels of margin on each side.
        graphics.fill(2, 2, font.width(title) + 8, 16, TITLE_BACKGROUND);
        drawAuraText(graphics,font,title,5,5);
        RenderSystem.disableDepthTest();

        ps.popPose();
    }

    // draws the text dark with a shadow, then redraws its upper part in the light color, clipped by a scissor
    private static void drawAuraText(GuiGraphics graphics,Font font,Component text,int x,int y)
    {
        graphics.drawString(font, text, x, y, TITLE_DARK, true);

        PoseStack ps = graphics.pose();
        ps.pushPose();
        // Raising z by 1 puts the light pass in front of the dark glyphs while the caller has
        // depth testing on.
        ps.translate(0,0, 1);
        Matrix4f pose = ps.last().pose();
        Vector3f origin = pose.transformPosition(new Vector3f(x,y,0));
        // y + 5 limits the light region to the top five GUI pixels of the text.
        Vector3f corner = pose.transformPosition(new Vector3f(x + font.width(text), y + 5,0));
        Window window = Minecraft.getInstance().getWindow();
        float scale = (float) window.getGuiScale();
        origin.mul(scale);
        // The scissor works in window pixels, so the corners go through the pose matrix and are
        // then multiplied by the GUI scale. At scale 2, a point at 113 becomes 226.
        corner.mul(scale);
        int width = (int) (corner.x - origin.x);
        int height = (int) (corner.y - origin.y);
        // An empty title gives zero width, and then the light pass is skipped.
        if (width > 0 && height > 0)
        {
            // The scissor's y is counted from the bottom of the window. With a window height of
            // 480, an origin.y of 60 and a height of 10, it starts at 410.
            RenderSystem.enableScissor((int) origin.x, window.getHeight() - (int) origin.y - height, width, height);
            graphics.drawString(font, text, x, y, TITLE_LIGHT,false);
            RenderSystem.disableScissor();
        }
        ps.popPose();
    }

    public static void setPlaying(boolean playing) {
        TextureAtlasSprite sprite = Minecraft.getInstance().getGuiSprites().getSprite(SPRITE);
        SpriteTicker ticker = ((SpriteTickerHolder) sprite.contents()).loconautics$getTicker();
        // instanceof is false for null, so a sprite without a ticker is left alone.
        if (ticker instanceof PausableSpriteTicker pausable) {
            pausable.loconautics$setPlaying(playing);
        }
    }
}
