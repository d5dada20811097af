// Stand-in for NeoForge: net.neoforged.neoforge.client.model.IQuadTransformer.
package net.neoforged.neoforge.client.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;

/** Changes baked quads; the list form transforms copies and leaves the input quads alone. */
@FunctionalInterface
public interface IQuadTransformer {
    /** Ints per vertex in a quad's packed data: position 0-2, colour 3, uv 4-5, light 6, normal 7. */
    int STRIDE = 8;

    void processInPlace(BakedQuad quad);

    default BakedQuad process(BakedQuad quad) {
        BakedQuad copy = new BakedQuad(quad.getVertices().clone(), quad.getTintIndex(), quad.getDirection(), quad.getSprite(), quad.isShade());
        processInPlace(copy);
        return copy;
    }

    default List<BakedQuad> process(List<BakedQuad> quads) {
        List<BakedQuad> out = new ArrayList<>(quads.size());
        for (BakedQuad quad : quads) {
            out.add(process(quad));
        }
        return out;
    }
}
