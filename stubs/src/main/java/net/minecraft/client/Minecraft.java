// Stand-in for Minecraft client: net.minecraft.client.Minecraft.
package net.minecraft.client;

import java.util.function.Function;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.GuiSpriteManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/** A plain holder of the client's state: nothing draws, the fields are what the client code reads. */
public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public Entity cameraEntity;
    public MultiPlayerGameMode gameMode;
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Gui gui = new Gui(this);
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final ClientPacketListener connection = new ClientPacketListener();

    private final Window window = new Window(854, 480);
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final SoundManager soundManager = new SoundManager();
    private final GuiSpriteManager guiSprites = new GuiSpriteManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private ResourceManager resourceManager;
    /**
     * Never assigned here, so getSingleplayerServer always gives null, unlike the game with its
     * integrated server.
     */
    private MinecraftServer singleplayerServer;
    /**
     * Never updated here, so both getters give 0; the game recounts these as frames are drawn.
     */
    private int fps;
    private long frameTimeNs;

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Shader transparency is a graphics setting of a real window; there is none here. */
    public static boolean useShaderTransparency() {
        return false;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        // Key mappings held down stay held here; the game releases all of them and frees the mouse
        // when a screen opens.
        if (screen != null) {
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * One client tick: the open screen's tick, or else the use key's clicks; the mouse's movement
     * turns the player (once a tick); the animated textures; the level's tick (its entities, the player among them), the particles';
     * the playing sounds; the tick event; then one frame is drawn.
     */
    public void tick() {
        if (screen != null) {
            screen.tick();
        } else {
            // Only counted clicks use items here; the game also repeats the use every few ticks
            // while the key is held, through its right-click delay.
            while (options.keyUse.consumeClick()) {
                startUseItem();
            }
        }
        mouseHandler.turnPlayer();
        textureManager.tick();
        if (level != null) {
            level.tick(() -> true);
            particleEngine.tick();
        }
        soundManager.tick(false);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // Here each tick draws exactly one frame, where the game draws its frames apart from its
        // ticks.
        gameRenderer.render(timer, true);
    }

    /** Each hand in turn: listeners may take the click; else a targeted block, or entity, is used with the hand's item; else the item is used in the air. */
    private void startUseItem() {
        if (player == null || gameMode == null) {
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            if (NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, hand)).isCanceled()) {
                return;
            }
            // A block use that fails goes on to the later steps here; the game stops on a FAIL
            // result and swings the hand when the use asks for it.
            if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                    && gameMode.useItemOn(player, hand, hit).consumesAction()) {
                return;
            }
            if (hitResult instanceof EntityHitResult hit && hit.getType() == HitResult.Type.ENTITY) {
                InteractionResult result = gameMode.interactAt(player, hit.getEntity(), hit, hand);
                if (!result.consumesAction()) result = gameMode.interact(player, hit.getEntity(), hand);
                if (result.consumesAction()) return;
            }
            if (!player.getItemInHand(hand).isEmpty() && gameMode.useItem(player, hand).consumesAction()) {
                return;
            }
        }
    }

    /** The handler of what the server sends this client. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public DeltaTracker.Timer getTimer() {
        return timer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return modelManager.getAtlas(atlas)::getSprite;
    }

    public GuiSpriteManager getGuiSprites() {
        return guiSprites;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * The start hands over the client resources it read the assets with; the particle engine and the
     * GUI sprites read their sprites from them, and their atlases join the textures, which tick.
     */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        if (resourceManager != null) {
            particleEngine.reload(resourceManager);
            textureManager.register(TextureAtlas.LOCATION_PARTICLES, particleEngine.getTextureAtlas());
            guiSprites.reload(resourceManager);
            textureManager.register(guiSprites.getAtlas().location(), guiSprites.getAtlas());
        }
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public int getFps() {
        return fps;
    }

    public long getFrameTimeNs() {
        return frameTimeNs;
    }
}
