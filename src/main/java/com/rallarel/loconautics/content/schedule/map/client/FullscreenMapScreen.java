/*
 * Shows a square map of a fixed 96 by 96 chunk grid fixed around the player's chunk when the
 * screen is built, and lets the user pick a track edge on it. Every 21 ticks tick asks the server
 * for colours of visible chunks it lacks; acceptColors stores replies in the static cache and
 * flags the active screen so the next tick rebuilds the raster. render projects chunk coordinates
 * to pixels from the camera's centre and zoom, then draws the raster, tracks, selection, player
 * marker and box. A left click without dragging, or a right-drag box, fills selected and ends in
 * openCanvas, which calls onPick once and returns to the parent.
 */
package com.rallarel.loconautics.content.schedule.map.client;

import com.rallarel.loconautics.network.packets.schedule.MapColorRequestPacket;
import com.rallarel.loconautics.network.packets.schedule.MapColorResponsePacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.compat.trainmap.TrainMapManager;
import com.simibubi.create.compat.trainmap.TrainMapRenderer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.LongConsumer;

import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side track edge picker over a fixed grid of chunks around the player.
 * Map colors are requested from the server. Clicking an edge, or box-selecting
 * edges, invokes onPick with the edge and the position along it, then returns
 * to the parent screen.
 */
public class FullscreenMapScreen extends Screen {

	/**
	 * Side of the chunk grid; the origin is half of it back from the player's chunk, so a player
	 * in chunk 10 gives origin -38 and columns -38 to 57.
	 */
	private static final int GRID_CHUNKS = 96;

	/**
	 * Most chunk coordinate pairs sent in one request packet.
	 */
	private static final int REQUEST_CAP = 400;

	/**
	 * Both intervals are in screen ticks; because the timers are post-decremented and fire at
	 * zero, each job runs every 21 ticks, starting on the first tick.
	 */
	private static final int POLL_INTERVAL = 20;
	private static final int EDGE_INTERVAL = 20;

	/**
	 * Pick radius in screen pixels, compared squared (36) against distToSegSq.
	 */
	private static final double EDGE_PICK_PX = 6.0;

	/**
	 * Shared by every instance and kept after the screen closes, so a chunk received once is never
	 * requested again while the same level is loaded. It is concurrent so acceptColors can write
	 * while tick reads.
	 */
	private static final Map<Long, byte[]> COLORS = new ConcurrentHashMap<>();
	/**
	 * The client level the cached colors belong to. COLORS is cleared when it changes.
	 */
	private static WeakReference<ClientLevel> colorsLevel = new WeakReference<>(null);
	/**
	 * The screen last initialised, which acceptColors flags; removed clears it only if it still
	 * points at the closing screen.
	 */
	private static FullscreenMapScreen active;

	private final Screen parent;
	private final BiConsumer<MapTrackOverlay.Edge, Double> onPick;

	private final MapCamera camera;
	private final MapRasterTexture raster;
	/**
	 * Chunk coordinates of the grid's minimum corner, fixed for the screen's life; the camera is
	 * clamped inside the grid and texture coordinates are taken relative to it.
	 */
	private final int viewOriginX;
	private final int viewOriginZ;
	/**
	 * Cleared by tick before a rebuild starts, so colours that arrive during a rebuild set it
	 * again and cause another rebuild on a later tick.
	 */
	private volatile boolean colorsDirty;

	private int pollTimer;
	/**
	 * Chunks this screen asked for and got no colours yet. The server answers only chunks it holds
	 * colours for, so these are skipped until every missing chunk in view was asked once.
	 */
	private final Set<Long> asked = new HashSet<>();

	/**
	 * Replaced wholesale by rebuildEdges; selected holds keys of these edges.
	 */
	private List<MapTrackOverlay.Edge> edges = new ArrayList<>();
	private final Set<Long> selected = new HashSet<>();
	/**
	 * Distance along the edge, in blocks, of a click pick; box selection clears it so openCanvas
	 * falls back to half the arc length.
	 */
	private final Map<Long, Double> pickPositions = new HashMap<>();
	
	private int edgeTimer;

	/**
	 * Map square in screen pixels, recomputed in init.
	 */
	private int mapX;
	private int mapY;
	private int mapSize;

	private boolean panning;
	/**
	 * Set once the pointer moves more than 2 pixels on either axis from the press; a release
	 * without it counts as a click.
	 */
	private boolean panMoved;
	private double panStartMx;
	private double panStartMy;
	/**
	 * Camera centre at the press, so a drag offsets from it instead of adding up per event.
	 */
	private double panCamX;
	private double panCamZ;
	private boolean boxing;
	private double boxStartMx;
	private double boxStartMy;
	private double boxCurMx;
	private double boxCurMy;

	public FullscreenMapScreen(Screen parent, BiConsumer<MapTrackOverlay.Edge, Double> onPick) {
		super(Component.translatable("loconautics.schedule.map_title"));
		this.parent = parent;
		this.onPick = onPick;
		Player p = Minecraft.getInstance().player;
		// Without a player the grid is centred on chunk 0, 0.
		int cx = p != null ? p.chunkPosition().x : 0;
		int cz = p != null ? p.chunkPosition().z : 0;
		this.viewOriginX = cx - GRID_CHUNKS / 2;
		this.viewOriginZ = cz - GRID_CHUNKS / 2;
		this.camera = new MapCamera(viewOriginX, viewOriginZ, GRID_CHUNKS, cx, cz);
		this.raster = new MapRasterTexture(GRID_CHUNKS, viewOriginX, viewOriginZ);
	}

	/**
	 * Runs on open and on every resize. With a 854 by 480 window the map is 440 pixels wide at
	 * (207, 20). The cache is kept only while the client level object stays the same, and the
	 * dirty flag makes the next tick redraw the raster from whatever is cached.
	 */
	@Override
	protected void init() {
		active = this;
		int margin = 20;
		mapSize = Math.min(width, height) - margin * 2;
		mapX = (width - mapSize) / 2;
		mapY = (height - mapSize) / 2;
		ClientLevel level = Minecraft.getInstance().level;
		if (colorsLevel.get() != level) {
			COLORS.clear();
			colorsLevel = new WeakReference<>(level);
		}
		colorsDirty = true;
		rebuildEdges();
	}

	/**
	 * Keeps the previous list when there is no player.
	 */
	private void rebuildEdges() {
		Player p = Minecraft.getInstance().player;
		if (p != null)
			edges = MapTrackOverlay.collect(p.level().dimension());
	}

	@Override
	public void tick() {
		if (pollTimer-- <= 0) {
			pollTimer = POLL_INTERVAL;
			requestVisibleChunks();
		}
		if (edgeTimer-- <= 0) {
			edgeTimer = EDGE_INTERVAL;
			rebuildEdges();
		}
		// The raster is ticked every tick; a rebuild from the cache starts only when colours
		// changed.
		this.raster.tick();
		if (colorsDirty) {
			colorsDirty = false;
			raster.rebuildAsync(COLORS);
		}
	}

	/**
	 * Visits each chunk key in view, rows of z outer and x inner. The view spans 96 / zoom chunks
	 * around the camera centre; floor and ceil widen it to whole chunks and the result is clamped
	 * to the grid. At zoom 4 with camX 10.5, v is 24, giving columns -2 to 23, 26 in all.
	 */
	private void forVisibleChunks(LongConsumer action) {
		double v = GRID_CHUNKS / camera.getZoom();
		int minX = Math.max(viewOriginX, (int) Math.floor(camera.getCamX() - v / 2));
		int maxX = Math.min(viewOriginX + GRID_CHUNKS - 1, (int) Math.ceil(camera.getCamX() + v / 2));
		int minZ = Math.max(viewOriginZ, (int) Math.floor(camera.getCamZ() - v / 2));
		int maxZ = Math.min(viewOriginZ + GRID_CHUNKS - 1, (int) Math.ceil(camera.getCamZ() + v / 2));
		for (int cz = minZ; cz <= maxZ; cz++)
			for (int cx = minX; cx <= maxX; cx++)
				action.accept(key(cx, cz));
	}

	/**
	 * Sends the coordinates of visible chunks that are neither cached nor already asked by this
	 * screen.
	 */
	private void requestVisibleChunks() {
		List<long[]> req = new ArrayList<>();
		forVisibleChunks(k -> {
			// Cached and already asked chunks are skipped, so chunks past the cap are picked up by
			// later polls. The high half of the key is x, and the int cast of the low half
			// restores z with its sign.
			if (req.size() < REQUEST_CAP && !COLORS.containsKey(k) && asked.add(k))
				req.add(new long[] { (int) (k >> 32), (int) k });
		});
		// Once every missing chunk in view was asked, the next poll asks them again, so chunks
		// sampled since then are picked up too.
		if (req.isEmpty())
			asked.clear();
		else
			CatnipServices.NETWORK.sendToServer(new MapColorRequestPacket(req));
	}

	/**
	 * Static so replies are stored even when no screen is open; a reply for a cached chunk
	 * overwrites it.
	 */
	public static void acceptColors(List<MapColorResponsePacket.Entry> entries) {
		for (MapColorResponsePacket.Entry e : entries)
			COLORS.put(key(e.chunkX(), e.chunkZ()), e.colors());
		FullscreenMapScreen a = active;
		if (a != null)
			a.colorsDirty = true;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		// The camera is eased once per frame, so the easing speed follows frame rate.
		camera.tick();
		graphics.fill(0, 0, width, height, 0xC0101216);
		graphics.fill(mapX, mapY, mapX + mapSize, mapY + mapSize, 0xFF15171C);

		double zoom = camera.getZoom();
		double v = GRID_CHUNKS / zoom;
		// Chunk coordinates of the view's top-left corner, shared by every projection below.
		double sx = camera.getCamX() - v / 2;
		double sz = camera.getCamZ() - v / 2;

		if (raster.isTextureValid()) {
			int ppc = raster.pxPerChunk();
			// Texture coordinates of the view corner, in raster pixels; at zoom 2 the source
			// square is 48 chunks times pxPerChunk pixels, stretched over the map square.
			float u0 = (float) ((sx - viewOriginX) * ppc);
			float v0 = (float) ((sz - viewOriginZ) * ppc);
			int srcW = Math.max(1, (int) Math.round(v * ppc));
			graphics.enableScissor(mapX, mapY, mapX + mapSize, mapY + mapSize);
			graphics.blit(MapRasterTexture.TEXTURE_LOC, mapX, mapY, mapSize, mapSize,
					u0, v0, srcW, srcW, GRID_CHUNKS * ppc, GRID_CHUNKS * ppc);
			graphics.disableScissor();
		}

		renderTracks(graphics, sx, sz, v);
		renderSelectedEdges(graphics, sx, sz, v);
		renderPlayerMarker(graphics, sx, sz, v);

		if (boxing) {
			int x0 = (int) Math.min(boxStartMx, boxCurMx), x1 = (int) Math.max(boxStartMx, boxCurMx);
			int y0 = (int) Math.min(boxStartMy, boxCurMy), y1 = (int) Math.max(boxStartMy, boxCurMy);
			graphics.fill(x0, y0, x1, y1, 0x3355AAFF);
			graphics.renderOutline(x0, y0, x1 - x0, y1 - y0, 0xFF55AAFF);
		}

		graphics.renderOutline(mapX, mapY, mapSize, mapSize, 0xFF3A3F4A);

		graphics.drawCenteredString(font, title, width / 2, mapY - 12, 0xFFFFFFFF);
		super.render(graphics, mouseX, mouseY, partialTicks);
	}

	/**
	 * Left empty so no blur is drawn; the translucent fill in render is the backdrop.
	 */
	@Override
	protected void renderBlurredBackground(float partialTick) {
	}

	/**
	 * The train map renderer draws in block coordinates, so the pose maps blocks to screen pixels:
	 * scale is mapSize / (16 v) pixels per block and the offset puts block 16 sx at mapX. With
	 * mapSize 440 and v 96 that is about 0.29 pixels per block. bounds is the visible block
	 * rectangle.
	 */
	private void renderTracks(GuiGraphics graphics, double sx, double sz, double v) {
		if (Minecraft.getInstance().level == null)
			return;
		TrainMapManager.tick(Minecraft.getInstance().level.dimension());
		double scale = (double) mapSize / (16.0 * v);
		double offX = mapX - (sx / v) * mapSize;
		double offY = mapY - (sz / v) * mapSize;
		Rect2i bounds = new Rect2i(
			(int) Math.floor(sx * 16),
			(int) Math.floor(sz * 16),
			(int) Math.ceil(v * 16),
			(int) Math.ceil(v * 16));
		graphics.enableScissor(mapX, mapY, mapX + mapSize, mapY + mapSize);
		RenderSystem.enableBlend();
		PoseStack pose = graphics.pose();
		pose.pushPose();
		pose.translate((float) offX, (float) offY, 0f);
		pose.scale((float) scale, (float) scale, 1f);
		TrainMapRenderer.INSTANCE.render(graphics, false, bounds);
		// Flushes buffered geometry while the transform and scissor still apply.
		graphics.bufferSource().endBatch();
		pose.popPose();
		graphics.disableScissor();
	}

	/**
	 * Draws each selected edge as a yellow polyline; point coordinates are blocks, divided by 16
	 * into chunks and projected like the raster, truncated to whole pixels.
	 */
	private void renderSelectedEdges(GuiGraphics graphics, double sx, double sz, double v) {
		if (selected.isEmpty())
			return;
		graphics.enableScissor(mapX, mapY, mapX + mapSize, mapY + mapSize);
		for (MapTrackOverlay.Edge e : edges) {
			if (!selected.contains(e.key()))
				continue;
			double[] xs = e.xs();
			double[] zs = e.zs();
			int prevX = 0, prevY = 0;
			for (int i = 0; i < xs.length; i++) {
				int px = mapX + (int) ((xs[i] / 16.0 - sx) / v * mapSize);
				int py = mapY + (int) ((zs[i] / 16.0 - sz) / v * mapSize);
				if (i > 0)
					drawLine(graphics, prevX, prevY, px, py, 0xFFFFDD33);
				prevX = px;
				prevY = py;
			}
		}
		graphics.disableScissor();
	}

	/**
	 * Plots one pixel per step along the longer axis; integer division truncates, so (0,0) to
	 * (3,1) gives (0,0), (1,0), (2,0), (3,1). Equal endpoints plot one pixel.
	 */
	private static void drawLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		int steps = Math.max(dx, dy);
		if (steps == 0) {
			graphics.fill(x0, y0, x0 + 1, y0 + 1, color);
			return;
		}
		for (int i = 0; i <= steps; i++) {
			int x = x0 + (x1 - x0) * i / steps;
			int y = y0 + (y1 - y0) * i / steps;
			graphics.fill(x, y, x + 1, y + 1, color);
		}
	}

	private void renderPlayerMarker(GuiGraphics graphics, double sx, double sz, double v) {
		Player p = Minecraft.getInstance().player;
		if (p == null)
			return;
		double pcx = p.getX() / 16.0, pcz = p.getZ() / 16.0;
		int px = mapX + (int) ((pcx - sx) / v * mapSize);
		int py = mapY + (int) ((pcz - sz) / v * mapSize);
		// Skipped when the player is outside the map square; otherwise a 4 by 4 white square with
		// a 2 by 2 red centre.
		if (px < mapX || px >= mapX + mapSize || py < mapY || py >= mapY + mapSize)
			return;
		graphics.fill(px - 2, py - 2, px + 2, py + 2, 0xFFFFFFFF);
		graphics.fill(px - 1, py - 1, px + 1, py + 1, 0xFFE03030);
	}

	/**
	 * Right button starts a box selection, left starts a pan that may turn into a click; presses
	 * outside the map go to the superclass.
	 */
	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		if (!inMap(mx, my))
			return super.mouseClicked(mx, my, button);
		if (button == 1) {
			boxing = true;
			boxCurMx = mx; boxStartMx = mx; boxCurMy = my; boxStartMy = my;
			return true;
		}
		if (button == 0) {
			panning = true;
			panMoved = false;
			panStartMx = mx;
			panStartMy = my;
			panCamX = camera.getCamX();
			panCamZ = camera.getCamZ();
			return true;
		}
		return super.mouseClicked(mx, my, button);
	}

	@Override
	public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
		if (panning && button == 0) {
			if (Math.abs(mx - panStartMx) > 2 || Math.abs(my - panStartMy) > 2)
				panMoved = true;
			// Pixels per chunk is mapSize / v; with mapSize 480 at zoom 1 that is 5, so dragging
			// 50 pixels right moves the centre 10 chunks left. setImmediate skips easing so the
			// map follows the pointer.
			double v = GRID_CHUNKS / camera.getZoom();
			double ppc = mapSize / v;
			camera.setImmediate(panCamX - (mx - panStartMx) / ppc, panCamZ - (my - panStartMy) / ppc);
			return true;
		}
		if (boxing && button == 1) {
			boxCurMx = mx;
			boxCurMy = my;
			return true;
		}
		return super.mouseDragged(mx, my, button, dx, dy);
	}

	@Override
	public boolean mouseReleased(double mx, double my, int button) {
		if (panning && button == 0) {
			panning = false;
			if (!panMoved)
				onEdgePick(mx, my);
			return true;
		}
		if (boxing && button == 1) {
			boxing = false;
			onBoxSelect(boxStartMx, boxStartMy, boxCurMx, boxCurMy);
			return true;
		}
		return super.mouseReleased(mx, my, button);
	}

	/**
	 * Always reports the scroll as handled, even outside the map.
	 */
	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		if (inMap(mx, my))
			camera.zoomAt(mx, my, sy, mapX, mapY, mapSize);
		return true;
	}

	/**
	 * Projects every edge point to pixels and keeps the segment nearest the pointer within the
	 * pick radius; ties keep the earlier edge. along is the block length of the edge before the
	 * current segment, and the position is along plus the segment's block length times the
	 * pointer's fraction on it. A pointer 30% along a 20 block second segment after a 10 block
	 * first gives 16.
	 */
	private void onEdgePick(double mx, double my) {
		double v = GRID_CHUNKS / camera.getZoom();
		double sx = camera.getCamX() - v / 2;
		double sz = camera.getCamZ() - v / 2;
		Long best = null;
		double bestDist = EDGE_PICK_PX * EDGE_PICK_PX;
		double bestAlong = 0;
		for (MapTrackOverlay.Edge e : edges) {
			double[] xs = e.xs(), zs = e.zs();
			double px0 = 0, py0 = 0, along = 0;
			for (int i = 0; i < xs.length; i++) {
				double px = mapX + (xs[i] / 16.0 - sx) / v * mapSize;
				double py = mapY + (zs[i] / 16.0 - sz) / v * mapSize;
				if (i > 0) {
					double d = distToSegSq(mx, my, px0, py0, px, py);
					double segWorld = Math.hypot(xs[i] - xs[i - 1], zs[i] - zs[i - 1]);
					if (d < bestDist) {
						bestDist = d;
						best = e.key();
						bestAlong = along + segWorld * segT(mx, my, px0, py0, px, py);
					}
					along += segWorld;
				}
				px0 = px;
				py0 = py;
			}
		}
		if (best == null)
			return;
		selected.clear();
		selected.add(best);
		pickPositions.put(best, bestAlong);
		openCanvas();
	}

	/**
	 * Projection fraction of the point onto the segment, clamped to 0 to 1; segments shorter than
	 * about 3e-5 return 0.
	 */
	private static double segT(double px, double py, double x0, double y0, double x1, double y1) {
		double dx = x1 - x0, dy = y1 - y0;
		double lenSq = dx * dx + dy * dy;
		if (lenSq < 1e-9)
			return 0;
		return Math.max(0, Math.min(1, ((px - x0) * dx + (py - y0) * dy) / lenSq));
	}

	/**
	 * Selects an edge when any of its projected points lies in the box, edges included; a segment
	 * crossing the box with no point inside is not selected. The old selection is cleared even
	 * when nothing is found, but the canvas opens only when something was.
	 */
	private void onBoxSelect(double x0, double y0, double x1, double y1) {
		double minX = Math.min(x0, x1), maxX = Math.max(x0, x1);
		double minY = Math.min(y0, y1), maxY = Math.max(y0, y1);
		double v = GRID_CHUNKS / camera.getZoom();
		double sx = camera.getCamX() - v / 2;
		double sz = camera.getCamZ() - v / 2;
		selected.clear();
		pickPositions.clear();
		for (MapTrackOverlay.Edge e : edges) {
			double[] xs = e.xs(), zs = e.zs();
			for (int i = 0; i < xs.length; i++) {
				double px = mapX + (xs[i] / 16.0 - sx) / v * mapSize;
				double py = mapY + (zs[i] / 16.0 - sz) / v * mapSize;
				if (px >= minX && px <= maxX && py >= minY && py <= maxY) {
					selected.add(e.key());
					break;
				}
			}
		}
		if (!selected.isEmpty())
			openCanvas();
	}

	/**
	 * Only the first selected edge in list order reaches onPick, with its clicked position or half
	 * its arc length, so an arc of 40 gives 20.
	 */
	private void openCanvas() {
		for (MapTrackOverlay.Edge e : edges) {
			if (!selected.contains(e.key()))
				continue;
			onPick.accept(e, pickPositions.getOrDefault(e.key(), e.arcLength() / 2.0));
			minecraft.setScreen(parent);
			return;
		}
	}

	/**
	 * Squared distance from the point to its nearest point on the segment, so no square root is
	 * needed; a zero-length segment measures to its start.
	 */
	private static double distToSegSq(double px, double py, double ax, double ay, double bx, double by) {
		double dx = bx - ax, dy = by - ay;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / len2;
		t = Math.max(0, Math.min(1, t));
		double cx = ax + t * dx, cy = ay + t * dy;
		double ex = px - cx, ey = py - cy;
		return ex * ex + ey * ey;
	}

	/**
	 * Half-open on the far sides, matching the map square's pixels.
	 */
	private boolean inMap(double mx, double my) {
		return mx >= mapX && mx < mapX + mapSize && my >= mapY && my < mapY + mapSize;
	}

	/**
	 * x fills the high 32 bits and z the low 32; the mask stops a negative z, such as -1,
	 * sign-extending over the x bits.
	 */
	private static long key(int cx, int cz) {
		return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
	}

	/**
	 * Saves the view for the next screen and frees the raster texture.
	 */
	@Override
	public void removed() {
		camera.saveState();
		raster.free();
		if (active == this)
			active = null;
	}

	/**
	 * Returns to the parent screen instead of closing to the game.
	 */
	@Override
	public void onClose() {
		minecraft.setScreen(parent);
	}

	/**
	 * The game keeps running while the map is open.
	 */
	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
