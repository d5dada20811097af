// Stand-in for Minecraft client: net.minecraft.client.KeyMapping.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** A named binding of one key or mouse button; the keyboard and mouse handlers press and release it. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    /**
     * Kept but never read here, where NeoForge uses it to decide in which contexts the mapping is
     * active.
     */
    private final KeyConflictContext conflictContext;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, null, type, keyCode, category);
    }

    public KeyMapping(String name, KeyConflictContext conflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = conflictContext;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    /** One more press for every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.boundTo(key)) {
                mapping.clickCount++;
            }
        }
    }

    /** Holds down or lets go every mapping bound to the key. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.boundTo(key)) {
                mapping.isDown = down;
            }
        }
    }

    private boolean boundTo(InputConstants.Key other) {
        return key.getType() == other.getType() && key.getValue() == other.getValue();
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** Binds the mapping to another key, as the controls screen does. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDown() {
        return isDown;
    }

    /** Takes one press from the presses not yet handled. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    private void release() {
        isDown = false;
    }

    public boolean matches(int keyCode, int scanCode) {
        // The scanCode is ignored, so a mapping bound by scancode never matches; the game compares
        // the scancode when keyCode is unknown.
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }
}
