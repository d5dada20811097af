// Stand-in for Ponder: net.createmod.ponder.api.element.PonderElement, something a scene shows.
package net.createmod.ponder.api.element;

import net.createmod.ponder.foundation.PonderScene;

public interface PonderElement {
    boolean isVisible();

    void setVisible(boolean visible);

    void tick(PonderScene scene);

    void reset(PonderScene scene);
}
