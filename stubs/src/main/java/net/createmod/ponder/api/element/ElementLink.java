// Stand-in for Ponder: net.createmod.ponder.api.element.ElementLink, a handle to an element a scene adds later.
package net.createmod.ponder.api.element;

import java.util.UUID;

public class ElementLink<T extends PonderElement> {
    private final Class<T> elementClass;
    private final UUID id = UUID.randomUUID();

    public ElementLink(Class<T> elementClass) {
        this.elementClass = elementClass;
    }

    public UUID getId() {
        return id;
    }

    public T cast(PonderElement element) {
        return elementClass.cast(element);
    }
}
