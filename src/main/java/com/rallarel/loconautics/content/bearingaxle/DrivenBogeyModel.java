package com.rallarel.loconautics.content.bearingaxle;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.client.LoconauticsPartialModels;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.QuadTransformers;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Wraps a bogey's baked model. A driven or shafted bogey of a standard shape is drawn from a partial
 * model instead; other shapes keep their own quads, with Create's "top" sprite swapped for the gray one
 * when driven. The driven flag is carried in model data.
 */
@OnlyIn(Dist.CLIENT)
public class DrivenBogeyModel extends BakedModelWrapper<BakedModel> {

    /** Whether a valid bearing axle drives this bogey. */
    public static final ModelProperty<Boolean> DRIVEN = new ModelProperty<>();

    /** Quarter turn about the block centre, for bogeys lying on the X axis. */
    private static final IQuadTransformer TURN_TO_X = QuadTransformers.applying(
            BlockModelRotation.X0_Y90.getRotation().applyOrigin(new Vector3f(0.5f, 0.5f, 0.5f)));

    /**
     * Only quads on this sprite are regrayed; quads on any other sprite pass through unchanged.
     */
    private static final ResourceLocation CREATE_TOP = ResourceLocation.fromNamespaceAndPath("create", "block/bogey/top");

    /** The sprite a driven bogey's top is retextured with. */
    private static final ResourceLocation GRAY_TOP = LoconauticsConstants.id("block/bearingaxle/bogey/top");

    /** x, y, z, colour, u, v, light, normal packed as ints. */
    private static final int VERTEX_INTS = 8;

    /** Partials already reported as unbaked, so each is warned about only once. */
    private static final Set<ResourceLocation> MISSING_LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * When false, getQuads never swaps in a partial and only regrays the top sprite of the bogey's
     * own quads.
     */
    private final boolean standardShape;

    public DrivenBogeyModel(BakedModel original, boolean standardShape) {
        super(original);
        this.standardShape = standardShape;
    }

    /** Whether the bogey block has the standard shape the partial models are drawn for. */
    public static boolean isStandardShape(ResourceLocation block) {
        String path = block.getPath();
        if (block.getNamespace().equals("create")) return true;
        if (block.getNamespace().equals("create_bb")) return true;
        // Of the railways bogeys, the narrow, wide, mono and invisible variants have other shapes.
        return block.getNamespace().equals("railways") && !path.contains("narrow") && !path.contains("wide")
                && !path.contains("mono") && !path.contains("invisible");
    }

    @Override
    @NotNull
    public ModelData getModelData(@NotNull BlockAndTintGetter level, @NotNull BlockPos pos,
                                  @NotNull BlockState state, @NotNull ModelData modelData) {
        // DRIVEN is recomputed from the neighbours each time model data is requested, and getQuads
        // reads it back.
        return modelData.derive().with(DRIVEN, driven(level, pos)).build();
    }

    /** A bogey is driven when an adjacent valid bearing axle names it as its driver bogey. */
    private static boolean driven(BlockAndTintGetter level, BlockPos bogey) {
        // All six neighbours are checked, and the first matching axle settles it.
        for (Direction dir : Direction.values()) {
            BlockPos axlePos = bogey.relative(dir);
            if (!(level.getBlockEntity(axlePos) instanceof BearingAxleBlockEntity axle)) continue;
            if (axle.getValidity() != BearingAxleValidity.Status.VALID) continue;
            // The axle must name this exact bogey, so a valid axle next to it that drives another
            // bogey does not count.
            if (bogey.equals(BearingAxleValidity.driverBogey(level, axlePos))) return true;
        }
        return false;
    }

    /** The partial drawn in place of the stock model. */
    private static PartialModel pick(boolean driven, boolean shafted) {
        if (shafted) {
            return driven ? LoconauticsPartialModels.BOGEY_DRIVEN_SHAFTED : LoconauticsPartialModels.BOGEY_SHAFTED;
        }
        // Only reached when driven is true, since getQuads has already returned for bogeys that
        // are neither driven nor shafted.
        return LoconauticsPartialModels.BOGEY_DRIVEN_TOP;
    }

    @Override
    @NotNull
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction face,
                                    @NotNull RandomSource rand, @NotNull ModelData data,
                                    @Nullable RenderType renderType) {
        boolean shafted = state != null && BogeyShaft.isShafted(state);
        // Comparing with Boolean.TRUE makes an unset (null) property read as not driven.
        boolean driven = data.get(DRIVEN) == Boolean.TRUE;
        // Without a state neither the shaft nor the axis can be read, so the stock quads are
        // drawn.
        if (state == null || (!driven && !shafted)) {
            return super.getQuads(state, face, rand, data, renderType);
        }

        // Shafted but undriven non-standard bogeys get their own quads untouched.
        if (!standardShape) {
            // Other shapes keep their own model; only the top sprite is grayed.
            List<BakedQuad> own = super.getQuads(state, face, rand, data, renderType);
            return driven ? grayed(own) : own;
        }
        PartialModel partial = pick(driven, shafted);
        BakedModel swapped = partial.get();
        // An unbaked partial falls back to the stock model rather than drawing nothing.
        if (swapped == null) {
            // The set's add returns false once the location has been recorded, so each partial
            // warns at most once, even across threads.
            if (MISSING_LOGGED.add(partial.modelLocation())) {
                LoconauticsConstants.LOGGER.warn("[drivenbogey] partial {} is not baked, drawing the stock bogey model (driven={}, shafted={}, state={}). "
                        + "Look for a bake error on this model or a resource reload during the chunk rebuild.",
                        partial.modelLocation(), driven, shafted, state);
            }
            return super.getQuads(state, face, rand, data, renderType);
        }
        boolean turned = state.hasProperty(BlockStateProperties.HORIZONTAL_AXIS)
                && state.getValue(BlockStateProperties.HORIZONTAL_AXIS) == Direction.Axis.X;
        if (!turned) {
            return swapped.getQuads(state, face, rand, ModelData.EMPTY, renderType);
        }

        // Ask the partial for the side that ends up on the requested face after the turn.
        Direction source = (face == null || face.getAxis().isVertical()) ? face : face.getCounterClockWise();
        return TURN_TO_X.process(swapped.getQuads(state, source, rand, ModelData.EMPTY, renderType));
    }

    /** Copies the quads, moving those on Create's top sprite onto the gray sprite. */
    private static List<BakedQuad> grayed(List<BakedQuad> quads) {
        // The gray sprite is looked up lazily, at most once per call, and only when a top quad is
        // present.
        TextureAtlasSprite gray = null;
        List<BakedQuad> out = new ArrayList<>(quads.size());
        for (BakedQuad quad : quads) {
            TextureAtlasSprite old = quad.getSprite();
            if (!old.contents().name().equals(CREATE_TOP)) {
                out.add(quad);
                continue;
            }
            if (gray == null) {
                gray = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(GRAY_TOP);
            }
            // The copy keeps the original quad's vertex data unchanged, so the stock model still
            // draws its own sprite.
            int[] vertices = quad.getVertices().clone();
            for (int i = 0; i < 4; i++) {
                // Each vertex spans 8 ints with u at offset 4 and v at 5, so vertex 2 has u at 20
                // and v at 21.
                int u = i * VERTEX_INTS + 4;
                int v = u + 1;
                // Preserve the vertex's proportional position so the fill maps exactly.
                float fu = (Float.intBitsToFloat(vertices[u]) - old.getU0()) / (old.getU1() - old.getU0());
                float fv = (Float.intBitsToFloat(vertices[v]) - old.getV0()) / (old.getV1() - old.getV0());
                vertices[u] = Float.floatToRawIntBits(gray.getU0() + fu * (gray.getU1() - gray.getU0()));
                vertices[v] = Float.floatToRawIntBits(gray.getV0() + fv * (gray.getV1() - gray.getV0()));
            }
            out.add(new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), gray, quad.isShade()));
        }
        return out;
    }
}
