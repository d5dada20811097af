// Stand-in for Minecraft client: net.minecraft.client.particle.ParticleEngine.
package net.minecraft.client.particle;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Makes, ticks and draws the client's particles: each particle type's registered provider makes its
 * particles (a sprite-set provider over the sprites its {@code particles/<name>.json} lists, stitched
 * onto the particle atlas); every live particle ticks once a client tick and dead ones leave; each frame
 * the particles whose render type is not {@link ParticleRenderType#NO_RENDER} are drawn into a
 * recording buffer. A type with no provider (the game's own, here) makes nothing. The break effect of
 * a block is recorded, not spawned.
 */
public class ParticleEngine {
    /** The most particles kept at once, as the game's limit. */
    private static final int MAX_PARTICLES = 16384;

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ParticleType<?>, MutableSpriteSet> spriteSets = new LinkedHashMap<>();
    private final TextureAtlas textureAtlas = new TextureAtlas(TextureAtlas.LOCATION_PARTICLES);
    private final Queue<Particle> particlesToAdd = new ArrayDeque<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<BlockPos> destroyEffects = new ArrayList<>();
    private ClientLevel level;
    private int drawn;

    public void setLevel(ClientLevel level) {
        this.level = level;
        clearParticles();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** The provider is made at once over the type's sprite set, whose sprites the next reload fills. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        MutableSpriteSet sprites = new MutableSpriteSet();
        spriteSets.put(type, sprites);
        providers.put(type, registration.create(sprites));
    }

    /** The providers the mods registered through the registration event. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerAll(Map<ParticleType<?>, SpriteParticleRegistration<?>> registrations) {
        registrations.forEach((type, registration) -> register((ParticleType) type, (SpriteParticleRegistration) registration));
    }

    /**
     * Reads each sprite-set type's particle description and stitches the textures it names
     * ({@code textures/particle/<path>.png}) onto the particle atlas, then gives each set its sprites.
     */
    public void reload(ResourceManager resources) {
        Map<ParticleType<?>, List<ResourceLocation>> textures = new LinkedHashMap<>();
        List<ResourceLocation> all = new ArrayList<>();
        for (ParticleType<?> type : spriteSets.keySet()) {
            ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
            if (id == null) continue;
            List<ResourceLocation> names = description(resources, id);
            textures.put(type, names);
            names.stream().filter(name -> !all.contains(name)).forEach(all::add);
        }
        List<SpriteContents> sprites = new ArrayList<>();
        for (ResourceLocation name : all) {
            resources.getResource(name.withPath(path -> "textures/particle/" + path + ".png"))
                    .map(resource -> SpriteLoader.loadSprite(name, resource)).ifPresent(sprites::add);
        }
        textureAtlas.upload(sprites);
        textures.forEach((type, names) -> spriteSets.get(type).rebind(names.stream().map(textureAtlas::getSprite).toList()));
    }

    private static List<ResourceLocation> description(ResourceManager resources, ResourceLocation id) {
        Optional<Resource> file = resources.getResource(id.withPath(path -> "particles/" + path + ".json"));
        List<ResourceLocation> names = new ArrayList<>();
        // A missing file gives an empty list here, while the game stops the reload for a
        // sprite-set type whose description is missing.
        if (file.isEmpty()) return names;
        try (Reader reader = file.get().openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("textures")) {
                for (JsonElement texture : json.getAsJsonArray("textures")) {
                    names.add(ResourceLocation.parse(texture.getAsString()));
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read the particle description of " + id, e);
        }
        return names;
    }

    public TextureAtlas getTextureAtlas() {
        return textureAtlas;
    }

    /** The type's provider makes the particle at the level's position and speed; it joins the live ones. */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        Particle particle = makeParticle(options, x, y, z, dx, dy, dz);
        if (particle != null) {
            add(particle);
        }
        return particle;
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> Particle makeParticle(T options, double x, double y, double z, double dx, double dy, double dz) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        return provider == null || level == null ? null : provider.createParticle(options, level, x, y, z, dx, dy, dz);
    }

    public void add(Particle particle) {
        particlesToAdd.add(particle);
    }

    /** Every live particle ticks; dead ones leave; the particles added since join them, up to the limit. */
    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
        }
        particles.removeIf(particle -> !particle.isAlive());
        while (!particlesToAdd.isEmpty()) {
            // This is one cap over all particles, while the game keeps a separate queue of 16384
            // for each render type, dropping the oldest.
            if (particles.size() >= MAX_PARTICLES) {
                particles.removeFirst();
            }
            particles.add(particlesToAdd.poll());
        }
    }

    /** Draws the live particles the game's passes draw (not NO_RENDER ones) into one quad buffer over the particle atlas. */
    public void render(Camera camera, float partialTick) {
        // All render types share this one buffer, while the game draws each type in its own pass
        // with that type's texture and blend state and turns on the light texture.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        for (Particle particle : particles) {
            if (particle.getRenderType() != ParticleRenderType.NO_RENDER) {
                particle.render(buffer, camera, partialTick);
            }
        }
        MeshData mesh = buffer.build();
        drawn = mesh == null ? 0 : mesh.vertexCount();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }

    /** How many particles are live, as the game's debug screen shows. */
    public String countParticles() {
        return String.valueOf(particles.size());
    }

    public void clearParticles() {
        particles.clear();
        particlesToAdd.clear();
    }

    public void destroy(BlockPos pos, BlockState state) {
        if (!state.isAir()) {
            destroyEffects.add(pos.immutable());
        }
    }

    /** Makes a particle type's provider from the sprites of its particle file. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** A sprite set whose sprites a reload replaces. */
    static class MutableSpriteSet implements SpriteSet {
        private List<TextureAtlasSprite> sprites = List.of();

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return sprites.get(age * (sprites.size() - 1) / lifetime);
        }

        void rebind(List<TextureAtlasSprite> sprites) {
            this.sprites = List.copyOf(sprites);
        }
    }
}
