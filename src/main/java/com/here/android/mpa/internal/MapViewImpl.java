/*
 * Keeps the camera state of a map view (center, zoom, padding, anchor, tile size and view bounds)
 * and turns requests such as moveTo, zoomToBox, panByPixels and zoomAround into positions in
 * normalized world coordinates. animateTo either applies a position at once through moveInstantly
 * or steps toward it over 20 frames with animationTask on a Handler. Screen and geo positions are
 * converted with screenToGeo and geoToScreen, using the camera center, the view size and the
 * integer zoom from CameraState. Map objects, routes and overlays go to a pluggable engine, which
 * starts as a do-nothing NullEngine, and are also remembered so that setEngine and resetCamera can
 * replay them. Requests made before the view has a size are parked in centerPending and pendingBox
 * and carried out by onViewResized.
 */
package com.here.android.mpa.internal;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.common.ViewRect;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.PositionIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapViewImpl implements MapModel {
	private static final GeoBoundingBox ZERO_BOUNDS = new GeoBoundingBox(new GeoCoordinate(0.0D, 0.0D), new GeoCoordinate(0.0D, 0.0D));
	/**
	 * Shared all-zero padding array; onViewResized compares padding to it by reference to tell
	 * whether padding was set through setPadding.
	 */
	private static final int[] ZERO_PADDING = { 0, 0, 0, 0 };
	/**
	 * Anchor used while the view has no size; because both coordinates are negative, onViewResized
	 * replaces it with the view center.
	 */
	private static final PointF INVALID_POINT = new PointF(-1.0F, -1.0F);
	/**
	 * Overlays are kept here even when the engine refuses them, so restoreOverlays can offer them
	 * to each new engine.
	 */
	private HashSet<GestureListener> overlays;
	/**
	 * Set by moveTo when padding exists but the view has no size, so the padding shift could not
	 * be computed; onViewResized re-centers and then clears it.
	 */
	private boolean centerPending;
	/**
	 * Box requested by zoomToBox before view bounds existed; onViewResized zooms to it once the
	 * view has a valid size and then clears it.
	 */
	private GeoBoundingBox pendingBox;

	/**
	 * Starts with a NullEngine, so every engine call is a no-op until setEngine supplies a real
	 * one, and with the invalid anchor until a size is known.
	 */
	public MapViewImpl() {
		this.overlays = new HashSet<GestureListener>();
		this.metersScale = 1000.0D;
		this.anchorPoint = INVALID_POINT;
		this.bubbleWidth = 51;
		this.bubbleHeight = 51;
		this.engine = new NullEngine();

		this.context = ApplicationHolder.getAppContext();
		this.projection = new MapViewport(this);
	}

	TimeoutFlag getCameraModel() {
		return this.cameraModel;
	}

	/**
	 * Returns true only when the bounds actually change; an all-zero first rectangle is ignored so
	 * the bounds stay null, and an existing RectF is updated in place rather than replaced.
	 */
	public boolean updateViewBounds(float left, float top, float right, float bottom) {
		if ((this.viewBounds == null) && (left == 0.0F) && (right == 0.0F) && (top == 0.0F) && (bottom == 0.0F)) {
			return false;
		}
		if ((this.viewBounds != null) && (this.viewBounds.left == left) && (this.viewBounds.top == top) && (this.viewBounds.right == right) && (this.viewBounds.bottom == bottom)) {
			return false;
		}

		if (null == this.viewBounds) {
			this.viewBounds = new RectF(left, top, right, bottom);
		} else {
			this.viewBounds.set(left, top, right, bottom);
		}
		return true;
	}

	/**
	 * Stores the given RectF itself, so a later updateViewBounds changes that same object.
	 */
	public void setViewBounds(RectF viewBounds) {
		this.viewBounds = viewBounds;
	}

	public RectF getViewBounds() {
		return this.viewBounds;
	}

	protected Context getContext() {
		return this.context;
	}

	/**
	 * Reads 0 while no bounds are set, which makes hasValidSize false.
	 */
	public float getViewWidth() {
		return this.viewBounds == null ? 0.0F : this.viewBounds.width();
	}

	public float getViewHeight() {
		return this.viewBounds == null ? 0.0F : this.viewBounds.height();
	}

	/**
	 * A zoomLevel of -1 keeps the current zoom; any other value outside the min and max zoom
	 * throws before the null check, so a null coordinate with a bad zoom still throws.
	 */
	public void moveTo(GeoCoordinate geoCoordinate, Map.Animation animationStyle, double zoomLevel) {
		if ((zoomLevel != -1.0D) && ((zoomLevel > getMaxZoom()) || (zoomLevel < getMinZoom()))) {
			throw new IllegalArgumentException("New zoom level value is out of range.");
		}
		if (geoCoordinate == null) {
			return;
		}

		double zoom = zoomLevel == -1.0D ? this.cameraState.getZoom() : zoomLevel;

		// With padding, the target is shifted so it appears in the middle of the padded area;
		// without a size the shift is skipped and centerPending asks onViewResized to redo it.
		if (hasPadding()) {
			if (hasValidSize())
				geoCoordinate = offsetForPadding(geoCoordinate, zoom);
			else {
				this.centerPending = true;
			}
		}

		// Without animation the camera is set directly, wrapped in transform start and end
		// notifications to the engine.
		if (animationStyle == Map.Animation.NONE) {
			this.engine.notifyMapTransformStart();
			this.cameraState.setZoom(zoom);
			this.cameraState.setCenter(geoCoordinate);
			this.engine.notifyMapTransformEnd();

			return;
		}

		// When the projection is invalid or the view has no size, nothing animates and only the
		// last center is recorded, taken from the current center rather than the target.
		if ((!this.projection.isValid()) || (!hasValidSize())) {
			setLastCenterX(GeoMath.toNormalizedX(getCenter()));
			setLastCenterY(GeoMath.toNormalizedY(getCenter()));
		} else {
			animateTo(GeoMath.toNormalizedX(geoCoordinate), GeoMath.toNormalizedY(geoCoordinate), zoom, animationStyle, false);
		}
	}

	/**
	 * Passes the current zoom, which CameraState keeps within range, so the range check in moveTo
	 * does not throw here.
	 */
	public void setCenter(GeoCoordinate geoCoordinate, Map.Animation animationStyle) {
		moveTo(geoCoordinate, animationStyle, getZoom());
	}

	public void moveToScreenPoint(PointF centerPoint, Map.Animation animation, double zoomLevel) {
		moveTo(screenToGeo(centerPoint), animation, zoomLevel);
	}

	private GeoCoordinate offsetForPadding(GeoCoordinate center, double zoomLevel) {
		// The shift is applied only when the view has a size, the padding is non-zero and fits,
		// and the tile size is non-zero. In every other case the center is returned unchanged.
		if ((hasValidSize()) && (hasPadding()) && (paddingFits()) && (this.cameraState.getTileSize() != 0)) {
			GeoBoundingBox bb = this.projection.getBoundingBox(center, GeoMath.scaleWithinLimits(zoomLevel, this.cameraState.getTileSize()));

			// The middle of the padded area sits (left - right) / 2 pixels from the view center,
			// so each pixel of padding is scaled to box units and halved. Example: left 100, right
			// 0, view width 400 and a box 0.4 wide give leftOffset 100 * 0.4 / 400 / 2 = 0.05, so
			// the longitude drops by 0.05.
			double leftOffset = this.cameraState.padding[0] * bb.getWidth() / getViewWidth() / 2.0D;
			double rightOffset = this.cameraState.padding[2] * bb.getWidth() / getViewWidth() / 2.0D;

			double topOffset = this.cameraState.padding[1] * bb.getHeight() / getViewHeight() / 2.0D;
			double bottomOffset = this.cameraState.padding[3] * bb.getHeight() / getViewHeight() / 2.0D;

			// Top padding raises the latitude and left padding lowers the longitude.
			double lat = center.getLatitude() + topOffset - bottomOffset;
			double lon = center.getLongitude() - leftOffset + rightOffset;

			lat = GeoMath.clampLatitude(lat);
			lon = GeoMath.wrapLongitude(lon);

			return new GeoCoordinate(lat, lon);
		}

		return center;
	}

	private boolean hasPadding() {
		return (this.cameraState.padding[0] != 0) || (this.cameraState.padding[1] != 0) || (this.cameraState.padding[2] != 0) || (this.cameraState.padding[3] != 0);
	}

	private boolean hasValidSize() {
		return (getViewHeight() > 0.0F) && (getViewWidth() > 0.0F);
	}

	/**
	 * True only when the padded area keeps a positive width and height; together with hasPadding
	 * and hasValidSize it decides when the padded geometry applies.
	 */
	private boolean paddingFits() {
		return (this.cameraState.padding[0] + this.cameraState.padding[2] < getViewWidth()) && (this.cameraState.padding[1] + this.cameraState.padding[3] < getViewHeight());
	}

	/**
	 * Negative padding throws. Padding that does not fit is still stored, but an error is logged
	 * and the anchor stays at the view center, or at the invalid point when there is no size.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
		if ((left < 0) || (top < 0) || (right < 0) || (bottom < 0)) {
			throw new IllegalArgumentException("Padding can not be less than 0.");
		}

		this.cameraState.padding = new int[] { left, top, right, bottom };
		this.anchorPoint = defaultAnchor();
		if (hasValidSize()) {
			if (left + right >= getViewWidth()) {
				Log.e("HereMapView", String.format("Sum of left(%d) and right(%d) padding can not be higher than map width(%.1f)", left, right, getViewWidth()));

				return;
			}
			else if (top + bottom >= getViewHeight()) {
				Log.e("HereMapView", String.format("Sum of top(%d) and bottom(%d) padding can not be higher than map height(%.1f)", top, bottom, getViewHeight()));

				return;
			}

			// Anchor is the middle of the padded area. Example: view 400x800 with padding 20, 10,
			// 40, 30 gives ((20 + 360) / 2, (10 + 770) / 2) = (190, 390).
			this.anchorPoint = new PointF((left + (getViewWidth() - right)) / 2.0F, (top + (getViewHeight() - bottom)) / 2.0F);
		}
	}

	private PointF defaultAnchor()
	{
		return hasValidSize() ? new PointF(getViewWidth() / 2.0F, getViewHeight() / 2.0F) : INVALID_POINT;
	}

	/**
	 * Returns a copy, so callers cannot change the stored array.
	 */
	public int[] getPadding() {
		return Arrays.copyOf(this.cameraState.padding, this.cameraState.padding.length);
	}

	/**
	 * An anchor replaces padding by restoring the shared ZERO_PADDING array, so onViewResized
	 * stops reapplying padding; a null point changes nothing.
	 */
	public void setAnchor(PointF point) {
		if (point == null) {
			return;
		}

		this.cameraState.padding = ZERO_PADDING;
		this.anchorPoint = new PointF(point.x, point.y);
	}

	public PointF getAnchor() {
		return new PointF(this.anchorPoint.x, this.anchorPoint.y);
	}

	synchronized void onViewResized(int newWidth, int newHeight)
	{
		this.viewWidth = newWidth;
		this.viewHeight = newHeight;

		// Compared by reference: padding from setPadding, even all zeros, is reapplied to
		// recompute the anchor for the new size, while padding cleared by setAnchor is not.
		if (this.cameraState.padding != ZERO_PADDING) {
			setPadding(this.cameraState.padding[0], this.cameraState.padding[1], this.cameraState.padding[2], this.cameraState.padding[3]);
		}

		// Any anchor outside the new view, including INVALID_POINT, falls back to the view center.
		if ((this.anchorPoint.x > newWidth) || (this.anchorPoint.x < 0.0F) || (this.anchorPoint.y > newHeight) || (this.anchorPoint.y < 0.0F)) {
			this.anchorPoint = defaultAnchor();
		}

		// Re-centering on the stored center without animation lets moveTo apply the padding shift
		// that was skipped earlier.
		if ((this.centerPending) && (hasPadding()) && (hasValidSize())) {
			setCenter(this.cameraState.getCenter(), Map.Animation.NONE);
		}

		// Cleared whether or not the re-center ran.
		this.centerPending = false;

		// The box stays pending while the view still lacks a valid size.
		if ((this.pendingBox != null) && (hasValidSize())) {
			zoomToBox(this.pendingBox, Map.Animation.NONE);
			this.pendingBox = null;
		}
	}

	public void zoomToBox(GeoBoundingBox shape, Map.Animation animation) {
		// Before the view has bounds the box is kept, and onViewResized zooms to it at once.
		if (getViewBounds() == null) {
			this.pendingBox = shape;
			return;
		}
		zoomToBoxWithSize(shape, (int) getViewBounds().width(), (int) getViewBounds().height(), animation);
	}

	/**
	 * The scale is how many pixels per unit of the box rectangle fit the given width and height;
	 * an axis of zero size is ignored, and a box with both axes zero uses the default scale.
	 */
	public void zoomToBoxWithSize(GeoBoundingBox box, int width, int height, Map.Animation animationStyle) {
		double centerX = GeoMath.toNormalizedX(box.getCenter());
		double centerY = GeoMath.toNormalizedY(box.getCenter());

		RectF boxRectF = GeoMath.toRectF(box);

		double scale = 1.0D;
		if ((boxRectF.height() == 0.0D) && (boxRectF.width() == 0.0D))
			scale = ZoomCalculator.defaultScale(getTileSize());
		else {
			if (boxRectF.height() == 0.0D)
				scale = width / boxRectF.width();
			else if (boxRectF.width() == 0.0D)
				scale = height / boxRectF.height();
			else {
				scale = Math.min(height / boxRectF.height(), width / boxRectF.width());
			}

		}

		// The scale per tile becomes a zoom level through log2, which is then reduced by a factor
		// running from 0.99 at max zoom to 0.97 at min zoom. Example: width 400, box 0.001 wide
		// and 0 tall, tile size 256 give scale 400000, log2(1562.5) ≈ 10.61, linearReciprocal ≈
		// 0.52, factor ≈ 0.9796, zoom ≈ 10.39.
		double zoom = Math.log(scale / getTileSize()) / Math.log(2.0D);
		double linearReciprocal = (getMaxZoom() - zoom) / (getMaxZoom() - getMinZoom());
		zoom = zoom * (0.99D - linearReciprocal * 0.02D);

		this.animateTo(centerX, centerY, zoom, animationStyle, false);

		// Only the instant path gets an extra transform-end notification here; the animated path
		// sends its own in stopAnimation.
		if (animationStyle == Map.Animation.NONE)
			this.engine.notifyMapTransformEnd();
	}

	/**
	 * Pans by start minus end, truncated to whole pixels. Example: a drag 50 px to the right gives
	 * deltaX -50, which moves the center west, so the map follows the finger.
	 */
	public void panByPoints(PointF startPoint, PointF endPoint) {
		int deltaY = (int) (startPoint.y - endPoint.y);
		int deltaX = (int) (startPoint.x - endPoint.x);

		panByPixels(deltaX, deltaY, Map.Animation.NONE);
	}

	public void setTileSize(int tileSize){
		this.cameraState.setTileSize(tileSize);
	}

	public CameraState getCameraSnapshot() {
		return this.cameraState.copy();
	}

	public GeoBoundingBox getGeoBounds() {
		return this.cameraState.getBounds();
	}

	/**
	 * Fixed range [2, 20], used by moveTo, setZoomWithAnimation, moveInstantly and
	 * CameraState.setZoom.
	 */
	public double getMaxZoom() {
		return 20.0D;
	}

	public double getMinZoom() {
		return 2.0D;
	}

	/**
	 * An unchanged zoom sends no notifications; otherwise start and end are sent even when
	 * CameraState.setZoom ignores an out-of-range value.
	 */
	public void setZoom(double zoom) {
		if (this.cameraState.getZoom() == zoom) {
			return;
		}

		this.engine.notifyMapTransformStart();
		this.cameraState.setZoom(zoom);
		this.engine.notifyMapTransformEnd();
	}

	/**
	 * An out-of-range zoom is ignored silently, unlike moveTo, which throws. Moving to the render
	 * center keeps the point shown in the middle of the padded area there at the new zoom.
	 */
	public void setZoomWithAnimation(double zoom, Map.Animation animationStyle) {
		if ((zoom != -1.0D) && ((zoom > getMaxZoom()) || (zoom < getMinZoom()))) {
			return;
		}

		moveTo(this.cameraState.getRenderCenter(), animationStyle, zoom);
	}

	public void zoomAround(double zoomLevel, PointF anchor, Map.Animation animationStyle) {
		setCenter(screenToGeo(anchor), Map.Animation.NONE);
		setZoom(zoomLevel);

		// The anchor is read after centering on the touched point. Example: with the anchor at the
		// view center (200, 200) and a touch at (100, 100), the center moves to the point at (300,
		// 300), so the touched location ends up back under (100, 100).
		PointF preZoomAnchor = getAnchor();

		float deltaX = preZoomAnchor.x - anchor.x;
		float deltaY = preZoomAnchor.y - anchor.y;

		setCenter(screenToGeo(new PointF(preZoomAnchor.x + deltaX, preZoomAnchor.y + deltaY)), animationStyle);
	}

	public double getZoom() {
		return this.cameraState.getZoom();
	}

	/**
	 * Meters per pixel at the center latitude are halved for each zoom level, then scaled by the
	 * screen's horizontal dpi times 100.
	 */
	public double getScaleForZoom(double zoomLevel) {
		double latitudeToEarthCircumference = Math.cos(Math.toRadians(getCenter().getLatitude()));
		double metersPerPixelAtZoomZero = 40075016.68557849D / this.engine.getTileSize() * latitudeToEarthCircumference;
		double metersPerPixel = metersPerPixelAtZoomZero / Math.pow(2.0D, zoomLevel);
		return metersPerPixel * this.context.getResources().getDisplayMetrics().xdpi * 100.0D;
	}

	/**
	 * A new list is built on each call, so callers may change it.
	 */
	public List<String> getAvailableSchemes() {
		List<String> list = new ArrayList<String>();
		list.add("normal.day");
		list.add("satellite.day");
		list.add("terrain.day");
		list.add("hybrid.day");
		list.add("normal.day.grey");
		return list;
	}

	public String getScheme() {
		return MapSettings.getDefaultInstance().get("MAP-SCHEME");
	}

	/**
	 * Nothing happens for an unchanged scheme; otherwise the setting is written first, then
	 * schemeNotifier gets the old and new names, the renderer is disposed and listeners receive
	 * the new scheme.
	 */
	public void setScheme(String scheme) {
		String oldScheme = MapSettings.getDefaultInstance().get("MAP-SCHEME");

		if (!scheme.contentEquals(oldScheme)) {
			MapSettings.getDefaultInstance().set("MAP-SCHEME", scheme);
			this.schemeNotifier.putSetting(oldScheme, scheme);
			this.engine.disposeRenderer();
			notifySchemeChanged(scheme);
		}
	}

	public GeoCoordinate getCenter() {
		return this.cameraState.getCenter();
	}

	public GeoCoordinate getRenderCenter() {
		return this.cameraState.getRenderCenter();
	}

	/**
	 * A null point throws, while a null center or null bounds give null. The pixel offset from the
	 * view center is divided by the integer zoom and added to the center's normalized position;
	 * for example, with integer zoom 1024, a point 512 px right of center adds 0.5 to x.
	 */
	public GeoCoordinate screenToGeo(PointF point) {
		if (point == null) {
			throw new NullPointerException("PointF is out of range.");
		}
		if ((getCenter() == null) || (getViewBounds() == null)) {
			return null;
		}

		double x = GeoMath.toNormalizedX(getCenter()) + (point.x - getViewBounds().width() / 2.0D) / getIntegerZoom();
		double y = GeoMath.toNormalizedY(getCenter()) + (point.y - getViewBounds().height() / 2.0D) / getIntegerZoom();

		return new GeoCoordinate(GeoMath.yToLatitude(y), GeoMath.xToLongitude(x));
	}

	public List<GeoCoordinate> screenToGeoList(List<PointF> points) {
		List<GeoCoordinate> geoCoords = new ArrayList<GeoCoordinate>();

		for (int index = 0; index < points.size(); index++) {
			geoCoords.add(screenToGeo(points.get(index)));
		}

		return geoCoords;
	}

	/**
	 * Inverse of screenToGeo; it expects a center and view bounds to be set.
	 */
	public PointF geoToScreen(GeoCoordinate point) {
		float screenX = (float) (getIntegerZoom() * (GeoMath.toNormalizedX(point) - GeoMath.toNormalizedX(getCenter())) + getViewBounds().width() / 2.0D);
		float screenY = (float) (getIntegerZoom() * (GeoMath.toNormalizedY(point) - GeoMath.toNormalizedY(getCenter())) + getViewBounds().height() / 2.0D);
		return new PointF(screenX, screenY);
	}

	public List<PointF> geoToScreenList(List<GeoCoordinate> geoCoordinates) {
		List<PointF> screenPoints = new ArrayList<PointF>();

		for (int index = 0; index < geoCoordinates.size(); index++) {
			screenPoints.add(geoToScreen(geoCoordinates.get(index)));
		}

		return screenPoints;
	}

	public GeoBoundingBox getVisibleBounds() {
		return this.cameraState.getVisibleBounds();
	}

	public void addSchemeChangedListener(Map.OnSchemeChangedListener listener) {
		if (listener != null)
			this.schemeListeners.addIfAbsent(listener);
	}

	public void removeSchemeChangedListener(Map.OnSchemeChangedListener listener) {
		if (listener != null)
			this.schemeListeners.remove(listener);
	}

	/**
	 * CopyOnWriteArrayList iterates over a snapshot, so a listener may add or remove listeners
	 * during the call without disturbing the loop.
	 */
	public void notifySchemeChanged(String scheme) {
		if (this.schemeListeners == null) {
			return;
		}

		synchronized (this.schemeListeners) {
			for (Map.OnSchemeChangedListener listener : this.schemeListeners) {
				listener.onMapSchemeChanged(scheme);
			}
		}
	}

	/**
	 * Returns true even when setPrimaryLanguage rejects the device locale.
	 */
	public boolean useDeviceLanguage() {
		setPrimaryLanguage(LocaleProvider.getDefaultLocale());
		return true;
	}

	/**
	 * A locale that yields an empty code returns false and leaves the settings and renderer
	 * untouched.
	 */
	public boolean setPrimaryLanguage(Locale locale) {
		String lang = LocaleProvider.toLanguageCode(LocaleProvider.resolve(locale));
		if (StringUtils.isNotEmpty(lang)) {
			MapSettings.getDefaultInstance().set("PRIMARY-LANGUAGE", lang);
			this.engine.disposeRenderer();

			return true;
		}
		return false;
	}

	public boolean setSecondaryLanguage(Locale locale) {
		// A null locale clears the secondary language to an empty string and counts as success.
		if (locale == null) {
			MapSettings.getDefaultInstance().set("SECONDARY-LANGUAGE", "");
			this.engine.disposeRenderer();

			return true;
		}
		String secondaryLanguage = LocaleProvider.toLanguageCode(LocaleProvider.resolve(locale));
		if (StringUtils.isNotEmpty(secondaryLanguage)) {
			MapSettings.getDefaultInstance().set("SECONDARY-LANGUAGE", secondaryLanguage);
			this.engine.disposeRenderer();

			return true;
		}
		return false;
	}

	public String getPrimaryLanguage() {
		return MapSettings.getDefaultInstance().get("PRIMARY-LANGUAGE");
	}

	public String getSecondaryLanguage() {
		return MapSettings.getDefaultInstance().get("SECONDARY-LANGUAGE");
	}

	public void addTransformListener(Map.OnTransformListener listener) {
		if (listener != null)
			this.transformListeners.addIfAbsent(listener);
	}

	public void removeTransformListener(Map.OnTransformListener listener) {
		if (listener != null)
			this.transformListeners.remove(listener);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public CopyOnWriteArrayList<Map.OnTransformListener> getTransformListeners() {
		return this.transformListeners;
	}

	/**
	 * Serves as the pixels-per-normalized-unit factor in screenToGeo, geoToScreen and panByPixels.
	 */
	public int getIntegerZoom() {
		return this.cameraState.getIntegerZoom();
	}

	@Override
	public void panByPixels(int deltaX, int deltaY, Map.Animation animationStyle) {
		// Pixel deltas are divided by the integer zoom to become normalized offsets; animateTo
		// then clamps the result.
		animateTo(GeoMath.toNormalizedX(getCenter()) + (float) deltaX / getIntegerZoom(), GeoMath.toNormalizedY(getCenter()) + (float) deltaY / getIntegerZoom(), getZoom(), animationStyle, false);
	}

	public double getLastCenterX() {
		return this.lastCenterX;
	}

	public void setLastCenterX(double lastCenterX) {
		this.lastCenterX = lastCenterX;
	}

	public double getLastCenterY() {
		return this.lastCenterY;
	}

	public void setLastCenterY(double lastCenterY) {
		this.lastCenterY = lastCenterY;
	}

	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
	}

	/**
	 * Example: a bubble width and height of 51 give halves of (51 - 1) >> 1 = 25, so an anchor at
	 * (100, 200) yields a 51x51 rectangle starting at (75, 175), centered on the anchor.
	 */
	public ViewRect getBubbleRect(PointF anchor) {
		int cx = (int) anchor.x;
		int cy = (int) anchor.y;

		int hw = this.bubbleWidth - 1 >> 1;
		int hh = this.bubbleHeight - 1 >> 1;

		return new ViewRect(cx - hw, cy - hh, this.bubbleWidth, this.bubbleHeight);
	}

	protected void moveInstantly(double centerX, double centerY, double zoom, boolean isAnimation) {
		// The redraw is posted before the lock is taken; under the lock the zoom is clamped, and
		// missing bounds are replaced by a rectangle sized from the default display, so the
		// projection always gets a size.
		ThreadUtils.post(this.redrawTask);

		synchronized (this) {
			setZoom(GeoMath.clampDouble(zoom, getMinZoom(), getMaxZoom()));

			if (getViewBounds() == null) {
				WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
				Display defaultDisplay = windowManager.getDefaultDisplay();
				setViewBounds(new RectF(0.0F, 0.0F, defaultDisplay.getWidth() * 1.6F, defaultDisplay.getHeight() * 1.6F));
			}
			this.projection.setViewSize((float) getZoom(), getViewBounds().height(), getViewBounds().width());
			setLastCenterX(centerX);
			setLastCenterY(centerY);

			// The camera center is rebuilt from the normalized coordinates after the last center
			// is stored.
			this.cameraState.setCenter(new GeoCoordinate(GeoMath.yToLatitude(centerY), GeoMath.xToLongitude(centerX)));

			this.engine.notifyAnimation(Map.Animation.NONE, isAnimation);
		}
	}

	public void animateTo(double destX, double destY, double destZoom, Map.Animation animationStyle, boolean isAnimation) {
		// Both axes are clamped so the view stays inside the world on every path, including each
		// animation frame.
		destX = clampCenter(destX, 0);
		destY = clampCenter(destY, 1);

		if (animationStyle.equals(Map.Animation.LINEAR)) {
			// Steps hold start minus destination, divided over 20 frames, and stepAnimation
			// subtracts them each frame. Example: start x 0.5 and destination 0.6 give a step of
			// -0.005, and 20 frames reach 0.6.
			this.animZoomStep = ((destZoom - getZoom()) / 20.0D);

			double lastNx = GeoMath.toNormalizedX(getCenter());
			double lastNy = GeoMath.toNormalizedY(getCenter());

			this.animStepX = ((lastNx - destX) / 20.0D);
			this.animStepY = ((lastNy - destY) / 20.0D);

			this.animZoom = getZoom();
			this.animStartX = lastNx;
			this.animStartY = lastNy;
			this.animFramesLeft = 20;

			this.engine.notifyTransformChanged(isAnimation);
			this.handler.postDelayed(this.animationTask, 0L);
		} else {
			moveInstantly(destX, destY, destZoom, isAnimation);
			// After the jump, the engine is told a transform started.
			this.engine.notifyMapTransformStart();
		}
	}

	// Keeps the visible area inside the normalized world bounds [0, 1] on the given axis (0 = x, 1 = y).
	private double clampCenter(double value, int axis) {
		// Half the visible width or height, in normalized units, is measured from the current
		// bounds. Example: a half width of 0.1 turns 0.95 into 0.9 and 0.02 into 0.1.
		GeoCoordinate center = getGeoBounds().getCenter();
		GeoCoordinate topLeft = getGeoBounds().getTopLeft();
		double halfWidth;
		double halfHeight;

		switch (axis) {
			case 0:
				halfWidth = GeoMath.toNormalizedX(center) - GeoMath.toNormalizedX(topLeft);
				if (value < 0.0D + halfWidth) {
					value = 0.0D + halfWidth;
				}
				if (value > 1.0D - halfWidth) {
					value = 1.0D - halfWidth;
				}
				break;
			case 1:
				halfHeight = GeoMath.toNormalizedY(center) - GeoMath.toNormalizedY(topLeft);
				if (value < 0.0D + halfHeight) {
					value = 0.0D + halfHeight;
				}
				if (value > 1.0D - halfHeight) {
					value = 1.0D - halfHeight;
				}
				break;
		}

		return value;
	}

	/**
	 * Each call moves one step and applies it without animation. Once all 20 frames are used, one
	 * more call reapplies the last position, stops the task and returns false, so the task is not
	 * posted again.
	 */
	private boolean stepAnimation() {
		if (this.animFramesLeft > 0) {
			this.animStartX -= this.animStepX;
			this.animStartY -= this.animStepY;
			this.animZoom += this.animZoomStep;
			this.animFramesLeft -= 1;

			animateTo(this.animStartX, this.animStartY, this.animZoom, Map.Animation.NONE, true);

			return true;
		}
		animateTo(this.animStartX, this.animStartY, this.animZoom, Map.Animation.NONE, true);
		stopAnimation();
		return false;
	}

	private void stopAnimation() {
		// Pending frames are removed before transform end is signalled.
		this.handler.removeCallbacks(this.animationTask);
		this.engine.notifyMapTransformEnd();
	}

	public void redraw() {
		this.engine.notifyMapTransformEnd();
	}

	public void refresh() {
		this.engine.cancelAnimation();
	}

	public boolean onTouchEvent(MotionEvent motionEvent) {
		return this.engine.handleTouch(motionEvent);
	}

	/**
	 * Containers add their contents one by one and report true. Routes add their pieces and reach
	 * the engine only when the piece list is non-empty. Other objects go to the engine and are
	 * recorded in mapObjectsById even when the engine refuses them, so they can be replayed.
	 */
	public boolean addMapObject(MapObject mapObject) {
		boolean ok = true;

		if ((mapObject instanceof MapContainer)) {
			MapContainer container = (MapContainer) mapObject;
			addMapObjects(container.getAllMapObjects());
			MapObjectImpl.forObject(mapObject).setOwner(this);
		} else if ((mapObject instanceof MapRoute)) {
			MapRoute route = (MapRoute) mapObject;
			ok = addMapObjects(RouteAdapter.forRoute(route).getMapObjects());
			if (ok) {
				this.engine.addMapRoute(route);
				MapObjectImpl.forObject(mapObject).setOwner(this);
			}
		} else {
			ok = this.engine.addMapObject(mapObject);
			MapObjectImpl objectImpl = MapObjectImpl.forObject(mapObject);
			this.mapObjectsById.put(objectImpl.hashCode(), mapObject);

			MapObjectImpl.forObject(mapObject).setOwner(this);
		}
		return ok;
	}

	public boolean addMapObjects(List<MapObject> objects) {
		if ((objects == null) || (objects.isEmpty())) {
			return false;
		}

		for (MapObject object : objects) {
			addMapObject(object);
		}

		return true;
	}

	/**
	 * Always returns true. A marker's info bubble is hidden first, leaf objects leave both the
	 * engine and mapObjectsById, and routes remove their pieces and then the route; every kind
	 * loses its owner.
	 */
	public boolean removeMapObject(MapObject object) {
		if ((object instanceof MapContainer)) {
			MapContainer container = (MapContainer) object;
			removeMapObjects(container.getAllMapObjects());
		} else if ((object instanceof MapRoute)) {
			MapRoute route = (MapRoute) object;
			removeMapObjects(RouteAdapter.forRoute(route).getMapObjects());
			this.engine.removeMapRoute(route);
		} else {
			if ((object instanceof MapMarker)) {
				MapMarker marker = (MapMarker) object;
				if (marker.isInfoBubbleVisible()) {
					marker.hideInfoBubble();
				}
			}

			MapObjectImpl objectImpl = MapObjectImpl.forObject(object);
			this.engine.removeMapObject(object);
			this.mapObjectsById.remove(objectImpl.hashCode());
		}

		MapObjectImpl.forObject(object).setOwner(null);

		return true;
	}

	public boolean removeMapObjects(List<MapObject> objects) {
		if ((objects == null) || (objects.isEmpty())) {
			return false;
		}

		for (MapObject object : objects) {
			removeMapObject(object);
		}
		return true;
	}

	public List<ViewObject> getViewObjectsAt(PointF point) {
		return this.engine.getViewObjects(point);
	}

	public List<ViewObject> getViewObjectsIn(ViewRect rect) {
		// The ViewRect's position and size are turned into RectF edges.
		return this.engine.getViewObjectsInRect(new RectF(rect.getX(), rect.getY(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight()));
	}

	public MapViewport getProjection() {
		return this.projection;
	}

	public int getTileSize() {
		return this.cameraState.getTileSize();
	}

	public void setInfoBubbleAdapter(Map.InfoBubbleAdapter adapter) {
		this.infoBubbleAdapter = adapter;
	}

	public Map.InfoBubbleAdapter getInfoBubbleAdapter() {
		return this.infoBubbleAdapter;
	}

	/**
	 * The overlay is remembered even when the engine refuses it. When it is added and its tile URL
	 * for (0, 0, 1) is non-empty and lacks the checked host string, the current scheme goes to
	 * schemeNotifier.setKey.
	 */
	public boolean addOverlay(GestureListener overlay) {
		boolean isAdded = this.engine.addOverlay(overlay);
		this.overlays.add(overlay);
		if (isAdded) {
			String url = overlay.getTileUrl(0, 0, 1);
			if ((!TextUtils.isEmpty(url)) && (!url.contains("here.com"))) {
				this.schemeNotifier.setKey(getScheme());
			}
		}
		return isAdded;
	}

	public boolean removeOverlay(GestureListener overlay) {
		this.overlays.remove(overlay);
		return this.engine.removeOverlay(overlay);
	}

	public PositionIndicator getPositionIndicator() {
		// Created on first call and reused afterwards.
		if (this.positionIndicator == null) {
			this.positionIndicator = PositionIndicatorFactory.create(new PositionIndicatorFactory(this.context, this));
		}
		return this.positionIndicator;
	}

	/**
	 * Only overlays are replayed onto the new engine; map objects wait for resetCamera.
	 */
	public void setEngine(MapViewCallbacks engine) {
		this.engine = engine;

		restoreOverlays();
	}

	public void resetCamera() {
		// The tile size is taken from the engine before the stored objects are
		// replayed.
		this.cameraState.setTileSize(this.engine.getTileSize());

		restoreMapObjects();
		restoreOverlays();
	}

	private void restoreMapObjects() {
		// Index iteration visits every stored object whatever its key.
		for (int index = 0; index < this.mapObjectsById.size(); index++)
			this.engine.addMapObject(this.mapObjectsById.valueAt(index));
	}

	private void restoreOverlays()
	{
		for (GestureListener overlay : this.overlays)
			this.engine.addOverlay(overlay);
	}

	private boolean frozen;
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * LINEAR animation state (current zoom and position, per-frame steps and frames left), set by
	 * animateTo and consumed by stepAnimation.
	 */
	private double animZoom;
	private double animZoomStep;
	private double animStartX;
	private double animStartY;
	private double animStepX;
	private double animStepY;
	private int animFramesLeft;
	/**
	 * Last camera center in normalized coordinates, written by moveInstantly and moveTo.
	 */
	private double lastCenterX;
	private double lastCenterY;
	/**
	 * Anchor in view pixels; getAnchor hands out copies.
	 */
	private PointF anchorPoint;
	private int bubbleWidth;
	private int bubbleHeight;
	private double metersScale;
	private Context context;
	private ServiceCallbacks schemeNotifier = MapSchemeFactory.create();
	private CameraState cameraState = new CameraState();
	private CopyOnWriteArrayList<Map.OnSchemeChangedListener> schemeListeners = new CopyOnWriteArrayList<Map.OnSchemeChangedListener>();
	private CopyOnWriteArrayList<Map.OnTransformListener> transformListeners = new CopyOnWriteArrayList<Map.OnTransformListener>();

	/**
	 * Leaf map objects keyed by their impl's hash code; an object with the same key replaces the
	 * earlier entry.
	 */
	private SparseArray<MapObject> mapObjectsById = new SparseArray<MapObject>();
	private Map.InfoBubbleAdapter infoBubbleAdapter;
	private MapViewport projection;
	private TimeoutFlag cameraModel = new TimeoutFlag();

	private RectF viewBounds;

	private PositionIndicator positionIndicator;

	private MapViewCallbacks engine;

	/**
	 * Placeholder engine: touches are not handled, adds return false, queries return null and the
	 * tile size is 0.
	 */
	private class NullEngine implements MapViewCallbacks	{
		@Override
		public boolean handleTouch(MotionEvent event) { return false; }

		@Override
		public void cancelAnimation() { }

		@Override
		public void invalidateView() { }

		@Override
		public void notifyTransformChanged(boolean isAnimation) { }

		@Override
		public void notifyMapTransformStart() { }

		@Override
		public void notifyMapTransformEnd() { }

		@Override
		public void notifyAnimation(Map.Animation style, boolean isAnimation) { }

		@Override
		public boolean addOverlay(GestureListener overlay) { return false; }

		@Override
		public boolean removeOverlay(GestureListener overlay) { return false; }

		@Override
		public boolean addMapObject(MapObject object) { return false; }

		@Override
		public void addMapRoute(MapRoute route) { }

		@Override
		public void removeMapObject(MapObject object) { }

		@Override
		public void removeMapRoute(MapRoute route) { }

		@Override
		public List<ViewObject> getViewObjects(PointF point) { return null; }

		@Override
		public List<ViewObject> getViewObjectsInRect(RectF rect) { return null; }

		@Override
		public void disposeRenderer() { }

		@Override
		public int getTileSize() { return 0; }
	}

	/**
	 * Camera center, zoom, padding and tile size; bounds are final, so a copy keeps the bounds it
	 * was made with.
	 */
	public class CameraState {
		private volatile GeoCoordinate renderCenter;

		private final GeoBoundingBox bounds;

		private volatile double zoom;

		private int[] padding = MapViewImpl.ZERO_PADDING;

		private int tileSize;

		/**
		 * Starts at zoom 12, tile size 0 and the shared zero bounds, so getBounds computes bounds
		 * from the projection.
		 */
		CameraState() {
			this.zoom = 12.0D;
			this.renderCenter = new GeoCoordinate(49.25914D, -123.00777D);
			this.bounds = MapViewImpl.ZERO_BOUNDS;
			this.tileSize = 0;
		}

		CameraState(GeoCoordinate center, double zoom, GeoBoundingBox bb, int tileSize)
		{
			this.zoom = zoom;
			this.renderCenter = center;
			this.bounds = bb;
			this.tileSize = tileSize;
		}

		public GeoCoordinate getCenter() {
			return this.renderCenter;
		}

		void setCenter(GeoCoordinate geoCoordinate) {
			this.renderCenter = geoCoordinate;
		}

		/**
		 * With applicable padding, returns the geo center of the padded screen rectangle instead
		 * of the stored center.
		 */
		GeoCoordinate getRenderCenter() {
			if ((hasValidSize()) && (hasPadding()) && (paddingFits())) {
				return MapViewImpl.this.projection.screenRectToGeoBox(this.padding[0], this.padding[1], getViewWidth() - this.padding[2], getViewHeight() - this.padding[3]).getCenter();
			}

			return this.renderCenter;
		}

		public double getZoom() {
			return this.zoom;
		}

		/**
		 * Out-of-range levels are ignored under the lock, leaving the zoom unchanged.
		 */
		void setZoom(double zoomLevel) {
			synchronized (this) {
				if ((getMinZoom() <= zoomLevel) && (zoomLevel <= getMaxZoom()))
					this.zoom = zoomLevel;
			}
		}

		/**
		 * A non-empty stored box, as a copy holds, is returned as is; otherwise the box is
		 * computed over the whole view, or the stored box is returned while the projection or
		 * bounds are unavailable.
		 */
		public GeoBoundingBox getBounds() {
			if (!this.bounds.isEmpty()) {
				return this.bounds;
			}

			if ((MapViewImpl.this.projection == null) || (!MapViewImpl.this.projection.isValid()) || (MapViewImpl.this.getViewBounds() == null)) {
				return this.bounds;
			}

			return MapViewImpl.this.projection.screenRectToGeoBox(0.0F, 0.0F, MapViewImpl.this.getViewBounds().width(), MapViewImpl.this.getViewBounds().height());
		}

		/**
		 * Uses the padded screen rectangle when padding applies, else the full bounds.
		 */
		GeoBoundingBox getVisibleBounds()
		{
			if ((hasValidSize()) && (hasPadding()) && (paddingFits())) {
				return MapViewImpl.this.projection.screenRectToGeoBox(this.padding[0], this.padding[1], MapViewImpl.this.getViewBounds().width() - this.padding[2], MapViewImpl.this.getViewBounds().height() - this.padding[3]);
			}

			return getBounds();
		}

		public int getIntegerZoom()
		{
			return GeoMath.scaleWithinLimits(getZoom(), this.tileSize);
		}

		public void setTileSize(int tileSize){
			// The tile size is also passed on to RotationHelper.
			this.tileSize = tileSize;
			RotationHelper.setTileSize(tileSize);
		}

		public int getTileSize() {
			return this.tileSize;
		}

		/**
		 * getBounds is evaluated now, freezing the current bounds into the snapshot.
		 */
		public synchronized CameraState copy() {
			return new CameraState(this.renderCenter, this.zoom, getBounds(), this.tileSize);
		}
	}

	/**
	 * Created when the instance is built, bound to that thread's Looper; animation frames run on
	 * it.
	 */
	private Handler handler = new Handler();

	/**
	 * Each run advances one frame and posts itself again 10 ms later while frames remain; an
	 * exception is logged with the frames left and ends the animation, since nothing is posted
	 * again.
	 */
	private Runnable animationTask = new Runnable()
	{
		@Override
		public void run() {
			synchronized (this) {
				try {
					if (MapViewImpl.this.stepAnimation())
						MapViewImpl.this.handler.postDelayed(this, 10L);
				}
				catch (Exception ex) {
					Log.e("MapDisplay", "Animation Interrupted: " + ex.getMessage() + ": animation count: " + animFramesLeft);
				}
			}

		}
	};

	/**
	 * Posted by moveInstantly on each move; asks the engine to invalidate the view.
	 */
	private Runnable redrawTask = new Runnable() {
		@Override
		public void run() {
			if (MapViewImpl.this.engine != null)
				MapViewImpl.this.engine.invalidateView();
		}
	};
}
