// Stand-in for Flywheel: dev.engine_room.flywheel.lib.material.SimpleMaterial, a material that keeps its settings.
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;

public class SimpleMaterial implements Material {
    private final Transparency transparency;

    private SimpleMaterial(Transparency transparency) {
        this.transparency = transparency;
    }

    /**
     * Copies only the transparency, while Flywheel's builder copies every setting of the material,
     * such as its shaders and texture.
     */
    public static Builder builderOf(Material material) {
        return new Builder().transparency(material.transparency());
    }

    @Override
    public Transparency transparency() {
        return transparency;
    }

    public static class Builder {
        private Transparency transparency = Transparency.OPAQUE;

        public Builder transparency(Transparency transparency) {
            this.transparency = transparency;
            return this;
        }

        public SimpleMaterial build() {
            return new SimpleMaterial(transparency);
        }
    }
}
