// Stand-in for NeoForge: net.neoforged.neoforge.client.event.InputEvent.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /** A mouse button was pressed or released; cancelling before it is handled keeps it from the game. */
    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() {
            return button;
        }

        public int getAction() {
            return action;
        }

        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action) {
                super(button, action);
            }
        }
    }

    /** A keyboard key was pressed, repeated or released, after the game handled it. */
    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;

        public Key(int key, int scanCode, int action) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
        }

        public int getKey() {
            return key;
        }

        public int getScanCode() {
            return scanCode;
        }

        public int getAction() {
            return action;
        }
    }

    /**
     * The attack, use or pick-block key fired. Cancelling skips the vanilla action; the hand swings
     * unless setSwingHand(false).
     */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final InteractionHand hand;
        /**
         * Nothing here reads this flag; NeoForge exposes it through shouldSwingHand.
         */
        private boolean swingHand = true;

        /** button: 0 attack, 1 use item, 2 pick block. */
        public InteractionKeyMappingTriggered(int button, InteractionHand hand) {
            this.button = button;
            this.hand = hand;
        }

        /**
         * Only the use check exists here; NeoForge also has isAttack, isPickBlock and
         * getKeyMapping.
         */
        public boolean isUseItem() {
            return button == 1;
        }

        public InteractionHand getHand() {
            return hand;
        }

        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }
    }

    /** The mouse wheel turned; cancelling keeps the game from using the scroll. */
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaX;
        private final double scrollDeltaY;
        private final double mouseX;
        private final double mouseY;

        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY, double mouseX, double mouseY) {
            this.scrollDeltaX = scrollDeltaX;
            this.scrollDeltaY = scrollDeltaY;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        /**
         * Only the vertical delta has a getter; NeoForge also exposes the horizontal delta, the
         * mouse position and which buttons are held.
         */
        public double getScrollDeltaY() {
            return scrollDeltaY;
        }
    }
}
