/*
 * Holds the map view's centre in chunks and its zoom, as current and target values. tick moves
 * each current value a quarter of the way to its target, snaps when close, then clamps both
 * centres so the view stays inside the grid. zoomAt changes the target zoom while keeping the
 * chunk under the cursor in place; setImmediate jumps for panning. The last state is stored
 * statically and restored by the next instance.
 */
package com.rallarel.loconautics.content.schedule.map.client;

public class MapCamera {
	/**
	 * The view spans gridChunks / zoom chunks, so zoom 1 shows the whole grid and zoom 8 an eighth
	 * of its width.
	 */
	public static final double MIN_ZOOM = 1.0;
	public static final double MAX_ZOOM = 8.0;
	public static final double ZOOM_STEP = 1.25;

	private static final float CAM_LERP_SPEED = 0.25f;

	/**
	 * Restored without clamping in the constructor; the first tick clamps it to the new grid.
	 */
	private static CameraState savedCameraState;

	public record CameraState(double camX, double camZ, double zoom) {}

	private double camX, camZ, zoom;
	private double targetCamX, targetCamZ, targetZoom;
	private final int viewOriginX, viewOriginZ, gridChunks;

	public MapCamera(int viewOriginX, int viewOriginZ, int gridChunks, int centerChunkX, int centerChunkZ) {
		this.viewOriginX = viewOriginX;
		this.viewOriginZ = viewOriginZ;
		this.gridChunks = gridChunks;
		CameraState saved = savedCameraState;
		if (saved != null) {
			this.camX = saved.camX;
			this.camZ = saved.camZ;
			this.zoom = saved.zoom;
		} else {
			this.camX = centerChunkX;
			this.camZ = centerChunkZ;
			this.zoom = MIN_ZOOM;
		}
		this.targetCamX = camX;
		this.targetCamZ = camZ;
		this.targetZoom = zoom;
	}

	/**
	 * Moving from 0 toward 10 gives 2.5, then 4.375; position snaps once its squared distance is
	 * at most 1e-6, zoom once within 1e-7.
	 */
	public void tick() {
		double dx = targetCamX - camX;
		double dz = targetCamZ - camZ;
		double dZm = targetZoom - zoom;
		if (dx * dx + dz * dz > 1e-6) {
			camX += dx * CAM_LERP_SPEED;
			camZ += dz * CAM_LERP_SPEED;
		} else if (dx != 0 || dz != 0) {
			camX = targetCamX;
			camZ = targetCamZ;
		}
		if (Math.abs(dZm) > 1e-7) zoom += dZm * CAM_LERP_SPEED;
		else if (dZm != 0) zoom = targetZoom;
		clampCamera();
	}

	public void saveState() {
		savedCameraState = new CameraState(camX, camZ, zoom);
	}

	/**
	 * ccx, ccz is the chunk under the cursor at the current view; the new target centre puts it at
	 * the same fraction of the map at the target zoom. With 96 chunks, zoom 1, camX 50 and the
	 * cursor three quarters across, ccx is 74; zooming to 1.25 gives v 76.8 and target 74 - 0.25 *
	 * 76.8 = 54.8. A zero scroll or a zoom at its limit leaves the target alone.
	 */
	public void zoomAt(double mx, double my, double sy, int mapAreaX, int mapAreaY, int mapAreaSize) {
		double vb = gridChunks / zoom;
		double ccx = camX - vb / 2 + ((mx - mapAreaX) / mapAreaSize) * vb;
		double ccz = camZ - vb / 2 + ((my - mapAreaY) / mapAreaSize) * vb;
		double old = targetZoom;
		if (sy > 0) targetZoom = Math.min(MAX_ZOOM, targetZoom * ZOOM_STEP);
		else if (sy < 0) targetZoom = Math.max(MIN_ZOOM, targetZoom / ZOOM_STEP);
		if (targetZoom != old) {
			double va = gridChunks / targetZoom;
			targetCamX = ccx - (((mx - mapAreaX) / mapAreaSize) - 0.5) * va;
			targetCamZ = ccz - (((my - mapAreaY) / mapAreaSize) - 0.5) * va;
		}
	}

	public void setImmediate(double x, double z) {
		camX = x; camZ = z;
		targetCamX = x; targetCamZ = z;
		clampCamera();
	}

	/**
	 * Limits each centre to half a view inside the grid edges, centring when the view is wider
	 * than the grid. At zoom 1 the bounds meet, so the centre is pinned to origin plus 48.
	 */
	private void clampCamera() {
		double hv = gridChunks / zoom / 2;
		double mnX = viewOriginX + hv, mxX = viewOriginX + gridChunks - hv;
		camX = mnX > mxX ? viewOriginX + gridChunks / 2.0 : Math.max(mnX, Math.min(mxX, camX));
		double mnZ = viewOriginZ + hv, mxZ = viewOriginZ + gridChunks - hv;
		camZ = mnZ > mxZ ? viewOriginZ + gridChunks / 2.0 : Math.max(mnZ, Math.min(mxZ, camZ));
		double th = gridChunks / targetZoom / 2;
		double tnX = viewOriginX + th, txX = viewOriginX + gridChunks - th;
		targetCamX = tnX > txX ? viewOriginX + gridChunks / 2.0 : Math.max(tnX, Math.min(txX, targetCamX));
		double tnZ = viewOriginZ + th, txZ = viewOriginZ + gridChunks - th;
		targetCamZ = tnZ > txZ ? viewOriginZ + gridChunks / 2.0 : Math.max(tnZ, Math.min(txZ, targetCamZ));
	}

	public double getCamX() { return camX; }
	public double getCamZ() { return camZ; }
	public double getZoom() { return zoom; }

}
