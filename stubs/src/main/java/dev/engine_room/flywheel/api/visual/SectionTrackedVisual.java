// Stand-in for Flywheel: dev.engine_room.flywheel.api.visual.SectionTrackedVisual, a visual told which light sections it reads.
package dev.engine_room.flywheel.api.visual;

import it.unimi.dsi.fastutil.longs.LongSet;

public interface SectionTrackedVisual {
    void setSectionCollector(SectionCollector collector);

    interface SectionCollector {
        void sections(LongSet sections);
    }
}
