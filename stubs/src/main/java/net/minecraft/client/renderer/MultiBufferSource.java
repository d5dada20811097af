// Stand-in for Minecraft client: net.minecraft.client.renderer.MultiBufferSource.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /**
     * Keeps one buffer per render type until the batch ends; ending it hands each to the (absent)
     * GPU and records how many vertices of each render type were drawn.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return startedBuilders.computeIfAbsent(renderType, type -> new BufferBuilder(type.mode, type.format));
        }

        public void endBatch() {
            startedBuilders.forEach((type, builder) -> {
                // Unlike Minecraft, the render type's state shards are never set up or cleared
                // around this draw, and the per-type counts kept in drawn have no counterpart
                // there.
                MeshData mesh = builder.build();
                if (mesh != null) {
                    drawn.merge(type, mesh.vertexCount(), Integer::sum);
                    BufferUploader.drawWithShader(mesh);
                }
            });
            startedBuilders.clear();
        }

        /** The vertices drawn of each render type since the frame began. */
        public Map<RenderType, Integer> drawn() {
            return drawn;
        }
    }
}
