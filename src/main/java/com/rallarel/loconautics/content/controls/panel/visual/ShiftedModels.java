/*
 * Builds Flywheel models from partial models, either with UVs offset into another atlas sprite or
 * with their materials' transparency replaced. shifted and withTransparency wrap their arguments
 * in a Key and ask the RendererReloadCache. The cache calls build once per equal key and drops its
 * entries when the renderer reloads. plain bypasses the cache and returns the library's model
 * directly.
 */
package com.rallarel.loconautics.content.controls.panel.visual;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.model.SimpleModel;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.jetbrains.annotations.Nullable;

/**
 * Part models with their UVs moved from a sprite shift's original sprite
 * to a pixel offset within its target sprite, cached per renderer reload.
 */
public final class ShiftedModels {

    /** Number of sheet pixels spanning the target sprite's width and height. */
    private static final float SHEET_PIXELS = 64f;

    /**
     * Record equality over all five fields decides cache hits. Shifted keys carry no transparency,
     * and transparency keys carry no entry and zero offsets, so the two kinds never share a model.
     */
    private record Key(PartialModel partial, @Nullable SpriteShiftEntry entry, int pixelsU, int pixelsV,
            @Nullable Transparency transparency) {
        @Nullable
        public SpriteShiftEntry entry() {
            return entry;
        }

        @Nullable
        public Transparency transparency() {
            return transparency;
        }
    }

    private static final RendererReloadCache<Key, Model> CACHE = new RendererReloadCache<>(ShiftedModels::build);

    private ShiftedModels() {
    }

    /** An unshifted part model. */
    public static Model plain(PartialModel partial) {
        return Models.partial(partial);
    }

    /** A part model shifted into the target sprite, offset by (pixelsU, pixelsV) sheet pixels. */
    public static Model shifted(PartialModel partial, SpriteShiftEntry entry, int pixelsU, int pixelsV) {
        return CACHE.get(new Key(partial, entry, pixelsU, pixelsV, null));
    }

    /** A part model whose materials use the given transparency. */
    public static Model withTransparency(PartialModel partial, Transparency transparency) {
        return CACHE.get(new Key(partial, null, 0, 0, transparency));
    }

    /**
     * Returns a model with the partial's meshes in the same order, each keeping its material
     * unless the key sets a transparency.
     */
    private static Model build(Key key) {
        float du = 0;
        float dv = 0;
        if (key.entry() != null) {
            TextureAtlasSprite original = key.entry().getOriginal();
            TextureAtlasSprite target = key.entry().getTarget();
            // du moves U from the original sprite's origin to the target's, then on by pixelsU
            // 64ths of the target's width. For example, original U0 0.25, target U0 0.5, U1 0.5625
            // and pixelsU 6 give 0.25 + 0.0625 / 64 * 6 = 0.255859375. dv is found the same way on
            // V.
            du = target.getU0() - original.getU0()
                    + (target.getU1() - target.getU0()) / SHEET_PIXELS * key.pixelsU();
            dv = target.getV0() - original.getV0()
                    + (target.getV1() - target.getV0()) / SHEET_PIXELS * key.pixelsV();
        }
        List<Model.ConfiguredMesh> meshes = new ArrayList<>();
        for (Model.ConfiguredMesh configured : Models.partial(key.partial()).meshes()) {
            Material material = configured.material();
            if (key.transparency() != null) {
                // Builds from the mesh's existing material, changing only its transparency.
                material = SimpleMaterial.builderOf(material).transparency(key.transparency()).build();
            }
            // A zero offset, from no entry or from a shift that lands exactly on the original,
            // reuses the mesh as is instead of wrapping it.
            Mesh mesh = du == 0 && dv == 0 ? configured.mesh() : new UvShiftedMesh(configured.mesh(), du, dv);
            meshes.add(new Model.ConfiguredMesh(material, mesh));
        }
        return new SimpleModel(meshes);
    }
}
