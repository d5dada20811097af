// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.platform.NativeImage.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An image held in a Java array; each pixel is packed as ABGR (red in the low byte), as the GL upload wants it. */
public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.format = format;
        this.width = width;
        this.height = height;
        // useCalloc is ignored: the Java array always starts zeroed, while Minecraft's off-heap
        // buffer is zeroed only when calloc is asked for.
        this.pixels = new int[width * height];
    }

    /** Decodes a PNG (or any format ImageIO reads). */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) {
            throw new IOException("Could not decode image");
        }
        NativeImage image = new NativeImage(Format.RGBA, decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                image.setPixelRGBA(x, y, abgr);
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        checkBounds(x, y);
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        checkBounds(x, y);
        pixels[y * width + x] = abgr;
    }

    public void copyFrom(NativeImage other) {
        if (other.format != format) {
            throw new UnsupportedOperationException("Image formats don't match.");
        }
        checkOpen();
        // The flat arrays are copied as they are, so for images of different widths the rows land
        // shifted, unlike Minecraft, which copies row by row; a closed source image is not checked
        // and fails here with a NullPointerException.
        System.arraycopy(other.pixels, 0, pixels, 0, Math.min(pixels.length, other.pixels.length));
    }

    @Override
    public void close() {
        pixels = null;
    }

    private void checkBounds(int x, int y) {
        checkOpen();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(%s, %s) outside of image bounds (%s, %s)".formatted(x, y, width, height));
        }
    }

    private void checkOpen() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    public enum Format {
        RGBA
    }
}
