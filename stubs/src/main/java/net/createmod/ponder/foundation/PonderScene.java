// Stand-in for Ponder: net.createmod.ponder.foundation.PonderScene, one scene: its settings, its steps and the
// elements they add. Ticking runs the steps in order; an unfinished step holds back the ones after it. The elements
// and indicators a scene showed stay recorded.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.PonderElement;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.instruction.PonderInstruction;
import net.minecraft.core.BlockPos;

public class PonderScene {
    final PonderLevel world;
    final String namespace;
    final String schematicPath;
    String sceneId;
    String title;
    int basePlateOffsetX;
    int basePlateOffsetZ;
    int basePlateSize;
    boolean showBasePlate;
    float scaleFactor = 1;
    float yOffset;
    float cameraRotationY;
    final List<PonderInstruction> instructions = new ArrayList<>();
    private int current;
    private final List<PonderElement> elements = new ArrayList<>();
    private final Map<UUID, PonderElement> linked = new HashMap<>();
    private final List<Indicator> indicators = new ArrayList<>();

    /** A block a scene pointed out: redstone or success. */
    public record Indicator(String kind, BlockPos pos) {
    }

    public PonderScene(PonderLevel world, String namespace, String schematicPath) {
        this.world = world;
        this.namespace = namespace;
        this.schematicPath = schematicPath;
    }

    public PonderLevel getWorld() {
        return world;
    }

    public void addElement(PonderElement element) {
        elements.add(element);
    }

    public <E extends PonderElement> void linkElement(E element, ElementLink<E> link) {
        linked.put(link.getId(), element);
    }

    public <E extends PonderElement> E resolve(ElementLink<E> link) {
        return link.cast(linked.get(link.getId()));
    }

    /** Every element the scene showed so far, visible or not. */
    public List<PonderElement> getElements() {
        return elements;
    }

    public void indicate(String kind, BlockPos pos) {
        indicators.add(new Indicator(kind, pos.immutable()));
    }

    public List<Indicator> getIndicators() {
        return indicators;
    }

    public String getSceneId() {
        return sceneId;
    }

    /** Every step has run. */
    public boolean isFinished() {
        return current >= instructions.size();
    }

    public <T extends PonderElement> void forEachVisible(Class<T> type, Consumer<T> function) {
        for (PonderElement element : List.copyOf(elements))
            if (element.isVisible() && type.isInstance(element))
                function.accept(type.cast(element));
    }

    public void tick() {
        for (PonderElement element : List.copyOf(elements))
            element.tick(this);
        while (current < instructions.size()) {
            PonderInstruction instruction = instructions.get(current);
            instruction.tick(this);
            if (!instruction.isComplete())
                return;
            current++;
        }
    }
}
