// Stand-in for Minecraft: net.minecraft.advancements.AdvancementProgress, which criteria of an advancement a player has.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress(Set<String> criteria) {
        criteria.forEach(c -> this.criteria.put(c, false));
    }

    /**
     * Requires every criterion here; the game's progress checks the advancement's requirement
     * groups, where one criterion of each group is enough.
     */
    public boolean isDone() { return !criteria.isEmpty() && !criteria.containsValue(false); }

    /** Marks the criterion obtained; false if it is unknown or was obtained already. */
    public boolean grantProgress(String criterion) {
        if (!Boolean.FALSE.equals(criteria.get(criterion))) return false;
        criteria.put(criterion, true);
        return true;
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>();
        criteria.forEach((name, done) -> { if (!done) out.add(name); });
        return out;
    }
}
