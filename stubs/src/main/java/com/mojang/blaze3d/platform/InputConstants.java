// Stand-in for Minecraft client (Blaze3D): com.mojang.blaze3d.platform.InputConstants.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.glfw.GLFW;

import net.minecraft.network.chat.Component;

public class InputConstants {
    /** The keys held on the client's one window, as its key callback last reported them. */
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    /** Polls the window's key state: whether the key is held now. */
    public static boolean isKeyDown(long window, int key) {
        // The window argument is ignored: Minecraft asks GLFW about that window, while here every
        // answer comes from what setKeyDown recorded.
        return HELD.contains(key);
    }

    /** The window's key callback keeps the key state that {@link #isKeyDown} polls. */
    public static void setKeyDown(int key, boolean down) {
        if (down) {
            HELD.add(key);
        } else {
            HELD.remove(key);
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            return Component.translatable(name);
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        MOUSE("key.mouse");

        private final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** Names a key the way the language files do: key.keyboard.v, key.mouse.left, key.mouse.4. */
        public Key getOrCreate(int value) {
            String suffix;
            if (this == MOUSE) {
                suffix = switch (value) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(value + 1);
                };
            } else if ((value >= 'A' && value <= 'Z') || (value >= '0' && value <= '9')) {
                suffix = String.valueOf((char) Character.toLowerCase(value));
            } else {
                suffix = switch (value) {
                    case GLFW.GLFW_KEY_TAB -> "tab";
                    case GLFW.GLFW_KEY_LEFT_ALT -> "left.alt";
                    case GLFW.GLFW_KEY_SPACE -> "space";
                    default -> "unknown";
                };
            }
            // A new Key is made on each call and Key has no equals, so two calls for one key give
            // unequal objects, unlike Minecraft, which caches one Key per value; keys other than
            // letters, digits, tab, left alt and space are all named unknown here.
            return new Key(prefix + "." + suffix, this, value);
        }
    }
}
