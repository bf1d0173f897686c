package com.here.android.mpa.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.common.ViewObject;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapGesture;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.mapping.MapState;
import com.here.android.mpa.mapping.OnMapRenderListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapViewImpl2 extends MapViewBase implements ChangeListener {
	
    private Rect layoutRect;

    private Rect clipRect;
    
    /**
     * Null until attachController runs; onDraw and onSizeChanged return early while it is null.
     */
    private MapViewImpl mapController;

    /**
     * Follow mode of the map; the map is initially in NONE mode.
     */
	public enum MapFollowMode {
		NONE,

		FOLLOW,

		SENSOR
	}

	public boolean ready = false;
	boolean zoomChangePending;
	private boolean initialized;
    /**
     * Set by a long press that touchHandler accepts and cleared on marker release; while true,
     * onTouchEvent sends events to touchHandler instead of the gesture handler.
     */
    private boolean objectTouchActive = false;
	private ArrayList<MapEvent> layers;
	/**
	 * addListener ignores null and duplicates, and the list itself is the lock for the listener
	 * loops.
	 */
	private ArrayList<MapEventListener> listeners;

    private ImageView copyrightImage;
	private Rect copyrightBounds;

	private int borderColor;
	private int borderWidth;
	private int padding;
	private int overlayColor;
	private int enabledLayers;
	private InfoBubble infoBubble;
	private MapMarker infoBubbleMarker;
    /**
     * Only FOLLOW has an effect here, through positionListener.
     */
    private MapFollowMode followMode;
    private int tileSize;
	private Integer viewTheme;
    private PositioningManager positioningManager;
    
    
    private TouchHandler touchHandler = new TouchHandler();
    private MapViewManager renderer;
	private CopyrightView copyright;

	private MapEvent colorScheme;
	private GestureDetector gestureDetector;
	private MapGestureHandler gestureHandler;
	private MapObjectGroup objectManager;

	public MapViewImpl getMapController() {
		return mapController;
	}

	/**
	 * Only sets the default color scheme and follow mode; the view is not usable until
	 * setViewOptions and attachController have run.
	 */
	protected MapViewImpl2(final Context context) {
		super(context);
		this.colorScheme = new MapEvent("normal.day.grey");
		this.followMode = MapFollowMode.NONE;
	}
	
	public void setViewOptions(int tileSize, Integer viewTheme) {
        // initView replaces this instance with the one for the application context.
        settings = MapSettings.getInstance(context);
        // tileSize and viewTheme must be set before initView, because initRenderer reads them when
        // it builds the renderer.
        this.tileSize = tileSize;
        this.viewTheme = viewTheme;
        initView();
    }
	
	/**
	 * Ignores zero sizes and calls made before a controller is attached; otherwise it pushes the
	 * new bounds to the controller and viewport, then fires a transform end so listeners see the
	 * resized state.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		if (w == 0 || h == 0 || mapController == null) {
			return;
		}
		RectF viewBounds = new RectF(0, 0, w, h);
		mapController.setViewBounds(viewBounds);
		mapController.onViewResized(w, h);

		MapViewport projection = mapController.getProjection();
		// The viewport takes the zoom truncated to an int, then height before width.
		projection.setViewSize((int)mapController.getZoom(), mapController.getViewBounds().height(), mapController.getViewBounds().width());
        eventHandler.notifyMapTransformEnd();
	}
	
	/**
	 * Sets up the layout, settings, copyright image and renderer of the view and restores its stored
	 * state.
	 */
	public void initView() {
	    
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		
		// A repeated initView starts a new list, which drops listeners added earlier.
		this.listeners = new ArrayList<MapEventListener>();
		this.engine = Engine.getInstance();

		// Use the ApplicationContext version of the MapSettings instance.
		settings = MapSettings.getInstance(context.getApplicationContext());

		settings.addListener(this);

		this.overlayColor = 0x88222222;
		this.borderColor = 0xff000000;
		this.borderWidth = 2;
		this.padding = 10;
		this.layoutRect = new Rect();
		this.clipRect = new Rect();

		this.initialized = false;
		
		
		setBackgroundColor(0xFFFFFFFF);

		initCopyright();
		initRenderer();
		
		// false means load: the stored center and zoom are read back and applied to mapController.
		persistState(false);
	}
	
    /**
     * Must follow setViewOptions, since it reads eventHandler's tile size and uses the renderer
     * and touchHandler created earlier.
     */
    public void attachController(MapViewImpl controller) {

        mapController = controller;
        // Tile size and viewport are set before the last center is recorded; centerOnPosition
        // then replaces the center.
        mapController.setTileSize(eventHandler.getTileSize());
		updateViewport();

		mapController.setLastCenterX(GeoMath.toNormalizedX(mapController.getCenter()));
		mapController.setLastCenterY(GeoMath.toNormalizedY(mapController.getCenter()));

		this.centerOnPosition();

		// Gestures are built only now because MapGestureHandler and touchHandler both take the
		// controller.
		initGestures();

        if (renderer != null)
	        renderer.setMapHandle(this);
        
        
        mapController.useDeviceLanguage();
    	// Resumes the renderer, which initRenderer left paused.
    	reattachRenderer();	        	
    }

    /**
     * Each call creates new gesture objects and adds markerTouchListener to touchHandler again.
     */
    private void initGestures() {
		gestureHandler = new MapGestureHandler(mapController);	
		touchHandler.setMap(mapController);
		touchHandler.addMarkerTouchListener(markerTouchListener);
    	gestureDetector = new GestureDetector(context, new LongPressDetector());
    }

	/**
	 * Centers the map on the last known position, or on a default location if no position is known.
	 */
	private void centerOnPosition() {

		ApplicationHolder.init(context);
		this.positioningManager = PositioningManager.getInstance();

        GeoPosition lastPos = positioningManager.getLastKnownPosition();

        if (lastPos != null) {
            this.mapController.setCenter(new GeoCoordinate(lastPos.getCoordinate().getLatitude(), lastPos.getCoordinate().getLongitude()), Map.Animation.NONE);
        }
        else {
            // Default center used when no position is known; the same pair is the fallback in
            // persistState.
            this.mapController.setCenter(new GeoCoordinate(49.25914, -123.00777), Map.Animation.NONE);
        }
		
	}

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Normally the gesture handler decides whether an event is consumed, and single-pointer events
     * also feed the long-press detector, whose result is ignored. After a long press starts object
     * touch, touchHandler alone handles events until a marker release clears the flag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        if (!objectTouchActive) {
            if (gestureHandler != null)
                consumed = gestureHandler.onTouch(this, event);

            if (event.getPointerCount() == 1 && gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
        }
        else if (touchHandler != null) {
            consumed = touchHandler.handleTouch(event);
        }
        return consumed;
    }

    public MapGesture getGestureHandler() {
        return gestureHandler;
    }    
	
	/**
	 * Returns the map objects added to this view, or null if there is no object manager.
	 */
	public List<MapObject> getMapObjects() {
		return (objectManager != null) ? objectManager.getObjects() : null;
	}
	
	
	/**
	 * Stores a layer once, by MapEvent equality, and announces it to every current listener; a
	 * repeated layer is neither stored nor announced. Needs the listener list that initView
	 * creates.
	 */
	public void addLayer(MapEvent layer) {

		if (this.layers == null) {
			this.layers = new ArrayList<MapEvent>();
		}

		if (!this.layers.contains(layer)) {
			this.layers.add(layer);

			for (int i = 0, len = this.listeners.size(); i < len; i++) {
				this.listeners.get(i).onMapEvent(this, layer);
			}
		}
	}

	/**
	 * Null for non-route objects or when the adapter is missing; lets getViewObjectsInRect report
	 * routes as MapRoute.
	 */
	private MapRoute toRoute(MapObjectImpl impl) {
		MapRoute route = null;
		if(impl instanceof MapRouteObject) {
			RouteAdapter adapter = ((MapRouteObject)impl).getRouteAdapter();
			if(adapter != null) {
			    route = RouteAdapter.toMapRoute(adapter);
			} 
		}
		return route;
	}
	
	/**
	 * Hit-tests a single point as a zero-size rectangle.
	 */
	public ArrayList<ViewObject> getViewObjects(PointF point) {
		return getViewObjectsInRect(new RectF(point.x, point.y, point.x, point.y));
	}
	
	/**
	 * Converts the rectangle's corners to a geographic box. It then keeps each visible object
	 * whose impl reports intersection for the screen rectangle and the box, swapping route objects
	 * for their MapRoute. Needs the controller's projection and the object group.
	 */
	public ArrayList<ViewObject> getViewObjectsInRect(RectF rect) {
		
		ArrayList<ViewObject> intersections = new ArrayList<ViewObject>();
		MapViewport projection = mapController.getProjection();
		GeoCoordinate topLeft = projection.screenToGeo(rect.left, rect.top);
		GeoCoordinate bottomRight = projection.screenToGeo(rect.right, rect.bottom);
		GeoBoundingBox gbox = new GeoBoundingBox(topLeft, bottomRight);
		
		for(MapObject object : getMapObjects()) {
			MapObjectImpl impl = MapObjectImpl.forObject(object);
			// Hidden objects are not found, as they are not drawn.
			if(impl.isVisible() && impl.intersects(rect, gbox)) {
			    MapRoute route = toRoute(impl);
			    intersections.add(route != null? route : object);
			}
		}
		
		return  intersections;
	}
	

	/**
	 * A null view is skipped, so it adds nothing.
	 */
	private void addViewAt(View layer, int index) {
	    if(layer != null) {
	        this.addView(layer, index);
	    }
	}

	/**
	 * Synchronizes on the same list that eventHandler's notify loops lock.
	 */
	public void addListener(MapEventListener listener) {

		synchronized (this.listeners) {
			if (listener != null) {
	
				if (this.listeners.contains(listener)) {
					return; // duplicate
				}
	
				this.listeners.add(listener);
			}
		}
	}
    
	/**
	 * Each frame advances the gesture handler and then re-syncs view bounds and viewport; this
	 * view paints nothing itself.
	 */
	@Override
	public void onDraw(Canvas canvas) {

		if(mapController == null) {
			return;
		}
		
        gestureHandler.update();
		updateViewport();
	}
	
	/**
	 * onViewResized runs only when updateViewBounds reports a change. The viewport is resized and
	 * the bubble re-anchored only when the projection is valid.
	 */
	private void updateViewport() {
	    
		if(mapController.updateViewBounds(0, 0, getWidth(), getHeight())) {
			mapController.onViewResized(getWidth(), getHeight());
		}
		
	    MapViewport projection = mapController.getProjection();
		if(projection != null && projection.isValid()) {
		    projection.setViewSize((int)mapController.getZoom(), mapController.getViewBounds().height(), mapController.getViewBounds().width());
		    refreshInfoBubble();
		}
	    
	}
	
	/**
	 * Only requests a redraw and releases nothing; eventHandler.disposeRenderer calls refreshAll
	 * first.
	 */
	void disposeRenderer() {
        renderer.requestRedraw();
	}
	
	void refreshObjects() {
	    objectManager.refreshMapState();
	}

    
	private void refreshInfoBubble() {

		if (this.infoBubble != null) {
			// The bubble follows its marker when the marker moves.
			this.infoBubble.setAnchor(this, infoBubbleMarker.getCoordinate());
			this.infoBubble.refresh();

			View view = this.infoBubble.getContentView();
			if (view != null && view.getWidth()>0 && view.getHeight()>0) {
			}
		}	
	}
    
    /* Initialize the copyright image */
    private void initCopyright() {

    	copyright = new CopyrightView(this.context);
        copyright.loadCopyrightImage(this);
    	copyrightImage = copyright.copyrightImage;
        this.addView(copyrightImage);
    }

    /* Updates the copyright image's position */
    private void layoutCopyright() {
    	if(copyright == null) {
    		return;
    	}
    	
        // Bounds are computed on the first layout and then cached, so later size changes do not
        // move the copyright image.
        if (copyrightBounds == null) {
            // Example: a 1000 x 800 view, a 100 x 40 measured image and size offsets (10, 5) give
            // left 910, top 765, right 1000 and bottom 805.
            copyrightBounds = new Rect(
                    this.getWidth()     -copyrightImage.getMeasuredWidth()+copyright.getSize().x,
                    this.getHeight()    -copyrightImage.getMeasuredHeight()+copyright.getSize().y,
                    this.getWidth(),
                    this.getHeight()     +copyright.getSize().y);
        }

        copyrightImage.layout(copyrightBounds.left, copyrightBounds.top, copyrightBounds.right, copyrightBounds.bottom);
        // Keeps the copyright image above the renderer view, which is inserted at index 0.
        copyrightImage.bringToFront();
    }


	/**
	 * The renderer is created paused, named from the color scheme, placed under the other children
	 * at index 0, and given the object group as its data source. The bitmap and overlay layers
	 * registered along the way need the listener list.
	 */
	private void initRenderer() {
		
		this.renderer = new MapViewManager(this.context, this.tileSize, this.viewTheme);
		this.stopRendering();
		this.initSettings();
	    this.addViewAt(this.renderer.getView(), 0);
        this.addLayer(new MapEvent("bitmap"));
        
		
        objectManager = new MapObjectGroup(false);
        this.addLayer(new MapEvent("overlay"));
		renderer.setDataSource(objectManager);
	}
	
	/**
	 * Turns on the disk cache and names the renderer after colorScheme, whose default is set in
	 * the constructor.
	 */
	private void initSettings() {
		com.here.android.mpa.internal.DiskCache.getInstance(getContext()).setEnabled(true);
		renderer.setName(colorScheme.getName());
	}
	
	
	/**
	 * save true writes the normalized center, integer zoom, enabledLayers and zoom as strings into
	 * one archive. false reads back only the center and ZOOM_LEVEL and applies them to the
	 * controller, using zoom 12 when none is stored.
	 */
	private void persistState(boolean save) {

		final String VIEWPORT_LATITUDE = "viewportLat";
		final String VIEWPORT_LONGITUDE = "viewportLon";
		final String VIEWPORT_SCALE = "viewportScale";
		final String ENABLED_OPTIONAL_LAYERS = "kEnabledOptionalMapLayers";
		final String ZOOM_LEVEL = "zoomLevel";
		final String PREFS_FILE = "MapViewStateDetails.archive";

		PersistentStore dstore = new PersistentStore(this.context.getApplicationContext());

		if (save) {
			Hashtable<String, String> ht = new Hashtable<String, String>();
			ht.put(VIEWPORT_LATITUDE, String.valueOf(GeoMath.toNormalizedY(this.mapController.getCenter())));
			ht.put(VIEWPORT_LONGITUDE, String.valueOf(GeoMath.toNormalizedX(this.mapController.getCenter())));
			ht.put(VIEWPORT_SCALE, String.valueOf(this.mapController.getIntegerZoom()));
			ht.put(ENABLED_OPTIONAL_LAYERS, String.valueOf(enabledLayers));
			ht.put(ZOOM_LEVEL, String.valueOf(this.mapController.getZoom()));
			dstore.save(ht, PREFS_FILE);
		} else {
			Hashtable<?, ?> ht = (Hashtable<?, ?>)dstore.load(PREFS_FILE);
			
			// if nothing has been stored, return
			if(ht == null) {
				return;
			}
			
			String lat = (String) ht.get(VIEWPORT_LATITUDE);
			String lng = (String) ht.get(VIEWPORT_LONGITUDE);
			float latNormal = Float.valueOf(lat);
			float longNormal = Float.valueOf(lng);

			// if a stored value is zero, fall back to the default center values
			if(latNormal == 0 || longNormal == 0) {
				lng = "-123.00777";
				lat = "49.25914";
				latNormal = Float.valueOf(lat);
				longNormal = Float.valueOf(lng);
			}

			GeoCoordinate center=GeoMath.coordinateFromNormalized(longNormal, latNormal);
			this.mapController.setCenter(center, Map.Animation.NONE);

			lng = (String) ht.get(ZOOM_LEVEL); // persist as double
			int zoom = 12; // default
			if (lng != null) {
				zoom = Integer.parseInt(lng);
			}
			this.mapController.setZoom(zoom);
		}
	}
	
	/**
	 * If the controller has no center, restores the last normalized center recorded by
	 * attachController before returning it.
	 */
	public GeoCoordinate getCenter(){
        if (mapController.getCenter() == null) {
        	mapController.setCenter(GeoMath.coordinateFromNormalized(mapController.getLastCenterX(), mapController.getLastCenterY()), Map.Animation.NONE);
        }
    	return mapController.getCenter();
	}
	
	/**
	 * Returns false without an object manager or for an object already present. The object is
	 * bound to this view before the add, and listeners hear onObjectAdded only when the add
	 * succeeds.
	 */
	public boolean addMapObject(MapObject mapObject) {
	    
	    boolean added = false;
	    
		if (objectManager != null && !objectManager.getObjects().contains(mapObject)) {
		    MapObjectImpl mapImplementation = MapObjectImpl.forObject(mapObject);
		    mapImplementation.setMapView(this);
		    
			added = objectManager.add(mapObject);
			if(added) {
				for (MapEventListener listener : listeners) {
					listener.onObjectAdded(this, mapObject);
				}
			}	
		}

		return added;
	}

	/**
	 * Has no membership check: it unbinds the object, hands its geometries to the renderer, tells
	 * listeners, then fires a transform start.
	 */
	public void removeMapObject(MapObject mapObject) {
	    
		objectManager.remove(mapObject);
		
		MapObjectImpl internals = MapObjectImpl.forObject(mapObject);
		internals.setMapView(null);
		renderer.setPlaces(internals.getGeometries());
		
		
		for(int i = 0, len = listeners.size(); i < len; ++i) {
		    listeners.get(i).onObjectRemoved(this, mapObject);
		}
		
		eventHandler.notifyMapTransformStart();
	}
	
	/**
	 * Null is ignored; routes go to the group's route methods, so no listener is told.
	 */
	void addMapRoute(MapRoute mapObject) {
		if(mapObject != null) {
    		objectManager.addRoute(mapObject);
		}
	}

	void removeMapRoute(MapRoute mapObject) {
		if(mapObject != null) {
		    objectManager.removeRoute(mapObject);
		}
	}

	public Rect getClipRect() {
		return clipRect;
	}
	
	public Rect getLayoutRect() {
		return layoutRect;
	}

	public double getOrientation() {
		return 0;
	}

	public double getZoomLevel() {
		return mapController.getZoom();
	}

	public RectF getViewportRect() {
		return mapController.getViewBounds();
	}
    
    /**
     * Makes repeated starts notify transform listeners once, until notifyTransformEnd clears the
     * flag.
     */
    private boolean transformActive = false;

    /**
     * Returns when the controller has no transform listeners; transformActive is checked and set
     * under the list's lock.
     */
    public void notifyTransformStart() {

    	CopyOnWriteArrayList<Map.OnTransformListener> listeners = mapController.getTransformListeners();

    	if(listeners == null) {
    		return;
    	}

    	synchronized (listeners) {
			if (transformActive) {
				return;
			}
			transformActive = true;

			for (int i = 0, len = listeners.size(); i < len; ++i) {
				listeners.get(i).onMapTransformStart();
			}
		}
    }

	/**
	 * Ends are not guarded: each call notifies every listener with a new MapState carrying the
	 * current zoom and center, then resets transformActive.
	 */
	public void notifyTransformEnd() {

		CopyOnWriteArrayList<Map.OnTransformListener> listeners = mapController.getTransformListeners();

		if(listeners == null) {
			return;
		}

		synchronized (listeners) {
			for(int i = 0, len = listeners.size(); i < len; ++i) {
			    listeners.get(i).onMapTransformEnd(new MapState(0, 0, mapController.getZoom(), getCenter()));
			}
			transformActive = false;
		}
	}
 
    /**
     * In FOLLOW mode, each update animates to the controller's current normalized center and zoom
     * with Animation.NONE.
     */
    private PositioningManager.OnPositionChangedListener positionListener = new PositioningManager.OnPositionChangedListener() {

        @Override
        public void onPositionUpdated(PositioningManager.LocationMethod method, GeoPosition position, boolean isMapMatched) {
            
			if (followMode == MapFollowMode.FOLLOW) {
                mapController.animateTo(GeoMath.toNormalizedX(mapController.getCenter()), GeoMath.toNormalizedY(mapController.getCenter()), mapController.getZoom(), Map.Animation.NONE, false);
            }
        }

        @Override
        public void onPositionFixChanged(PositioningManager.LocationMethod method, PositioningManager.LocationStatus status) {
        }
    };

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// super.onLayout is not called; the renderer view fills this view, and the copyright image
		// is laid out after it.
		this.renderer.setMapHandle(this);
		// Children are laid out relative to this view, so the size is r - l by b - t.
		this.renderer.getView().layout(0, 0, r - l, b - t);
		
		this.layoutCopyright();
	}
	
	/**
	 * Returns the map model of the attached map controller.
	 */
	public MapModel getMapModel() {
		return mapController;
	}
	
	/**
	 * Resumes only when both controller and renderer exist; stopRendering pauses.
	 */
	public void reattachRenderer() {
		if(mapController != null && renderer != null) {
			renderer.resume();
			renderer.setMapHandle(this);
		}
	}

	public void stopRendering() {
		if (this.renderer != null) {
			renderer.pause();
		}
	}

	public MapViewCallbacks getEventHandler() {
	    return eventHandler;
	}
	
	
	/**
	 * Routes MapViewCallbacks to this view; its notify methods return early on a null list and
	 * loop under the list's lock.
	 */
	private MapViewCallbacks eventHandler = new MapViewCallbacks() {

		@Override
		public boolean handleTouch(MotionEvent e) {
		    // Touch is claimed only by an open info bubble that contains the event.
		    if(infoBubble != null) {
		        return infoBubble.containsTouch(e);
		    }
		    return false;
		}

		@Override
		public void cancelAnimation() {
		    clearAnimation();
		}
		
		@Override
		public void invalidateView() {
			invalidate();
		}

		@Override
		public void notifyMapTransformStart() {
			
			// Controller transform listeners are notified first, then each MapEventListener gets
			// onTransformStart.
			notifyTransformStart();
			
			if(listeners == null) {
				return;
			}

			synchronized (listeners) {
				for(int i = 0, len = listeners.size(); i < len; ++i) {
					listeners.get(i).onTransformStart(MapViewImpl2.this);
				}
			}
		}

		@Override
		public void notifyMapTransformEnd() {
			
			// Controller transform listeners are notified first, then each MapEventListener gets
			// onTransformEnd.
			notifyTransformEnd();

			if(listeners == null) {
				return;
			}

			synchronized (listeners) {
				for(MapEventListener listener : listeners) {
				    listener.onTransformEnd(MapViewImpl2.this);
				}
			}
		}
		
		@Override
		public void notifyTransformChanged(boolean isAnimation) {

			if(listeners == null) {
				return;
			}

			synchronized (listeners) {
				for(MapEventListener listener : listeners) {
					listener.onMapStateChanged(MapViewImpl2.this, isAnimation);
				}
			}
		}

		@Override
		public void notifyAnimation(Map.Animation animation, boolean isAnimation) {
			if(listeners == null) {
				return;
			}

			synchronized (listeners) {
				for(MapEventListener listener : listeners) {
					listener.onAnimationRequested(MapViewImpl2.this, animation, isAnimation);
				}
			}
		}

		@Override
		public boolean addMapObject(MapObject mapObject) {
			return MapViewImpl2.this.addMapObject(mapObject);
		}

		@Override
		public void removeMapObject(MapObject mapObject) {
			MapViewImpl2.this.removeMapObject(mapObject);
		}

		@Override
		public List<ViewObject> getViewObjects(PointF point) {
			return MapViewImpl2.this.getViewObjects(point);
		}

		@Override
		public List<ViewObject> getViewObjectsInRect(RectF rect) {
			return MapViewImpl2.this.getViewObjectsInRect(rect);
		}

		@Override
		public boolean addOverlay(GestureListener overlay) {
			return renderer.addOverlay(overlay);
		}

		@Override
		public boolean removeOverlay(GestureListener overlay) {
			return renderer.removeOverlay(overlay);
		}

		@Override
		public void addMapRoute(MapRoute route) {
			MapViewImpl2.this.addMapRoute(route);
		}

		@Override
		public void removeMapRoute(MapRoute route) {
			MapViewImpl2.this.removeMapRoute(route);
		}

        @Override
        public void disposeRenderer() {
            renderer.refreshAll();
            MapViewImpl2.this.disposeRenderer();
        }

		@Override
		public int getTileSize() {
			// The value given to setViewOptions; attachController passes it to the controller.
			return tileSize;
		}
	};

    /**
     * Shows the content the InfoBubbleAdapter gives for the marker in a bubble above it; false
     * when the marker is not on this map, or there is no adapter or no content.
     */
    boolean showInfoBubble(MapMarker marker) {
        Map.InfoBubbleAdapter adapter = getMapController().getInfoBubbleAdapter();
        View content = adapter != null && getMapObjects().contains(marker) ? adapter.getInfoContents(marker) : null;
        if (content == null) {
            return false;
        }
        // Opening a bubble replaces any open one. The content is measured unconstrained and laid
        // out at its own size before the bubble wraps it.
        hideInfoBubble();
        content.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        infoBubble = new InfoBubble(content);
        infoBubbleMarker = marker;
        infoBubble.setAnchor(this, marker.getCoordinate());
        // The bubble and its content view become children, and the bubble becomes a listener;
        // hideInfoBubble undoes all three.
        addView(infoBubble);
        addView(content);
        addListener(infoBubble);
        infoBubble.refresh();
        return true;
    }

    void hideInfoBubble() {
        if (infoBubble != null) {
            removeView(infoBubble.getContentView());
            removeView(infoBubble);
            synchronized (listeners) {
                listeners.remove(infoBubble);
            }
            infoBubble = null;
            infoBubbleMarker = null;
        }
    }

    /**
     * Identity comparison; passing null asks whether no bubble is open.
     */
    boolean isInfoBubbleVisible(MapMarker marker) {
        return marker == infoBubbleMarker;
    }

    public void resetTouch() {
        touchHandler.reset();
    }

    /**
     * Null when the marker or its icon is null.
     */
    public Bitmap getMarkerBitmap(MapMarker marker) {
		Bitmap bitmap = null;
		if(marker != null) {
			Image imageMarker = marker.getIcon();
			if(imageMarker != null) {
				bitmap = MarkerIconLoader.load(imageMarker).getBitmap();
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Null when MarkerSelection has no selected marker.
	 */
	public Bitmap getSelectedMarkerBitmap() {
        Bitmap bitmap = null;
        MapMarker marker = MarkerSelection.getSelectedMarker();
        if(marker != null) {
        	bitmap = getMarkerBitmap(marker);
        }
        return bitmap;
	}
	
	public void addMarkerTouchListener(MarkerTouchListener marker) {
	    touchHandler.addMarkerTouchListener(marker);
	}
	
	public void removeMarkerTouchListener(MarkerTouchListener marker) {
	    touchHandler.removeMarkerTouchListener(marker);
	}
	
    
    /**
     * Registered in initGestures; only release acts, ending object touch so onTouchEvent returns
     * to gesture handling.
     */
    private MarkerTouchListener markerTouchListener = new MarkerTouchListener() {
        
        @Override
        public void onMarkerPressed(MapMarker marker, PointF screenCoordinate) {
        }
        
        @Override
        public void onMarkerReleased(MapMarker marker, PointF screenCoordinate) {
            objectTouchActive = false;
        }
        
        @Override
        public void onMarkerMoved(MapMarker marker, PointF screenCoordinate) { 
        }
    };
    
    /**
     * Receives only single-pointer events from onTouchEvent; an accepted long press switches
     * object touch on.
     */
    private class LongPressDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            PointF pos = new PointF(e.getX(), e.getY());
            objectTouchActive = touchHandler.handleLongPress(pos);
        }
    } 

    /**
     * Goes straight to the renderer, so it needs initRenderer to have run.
     */
    public void addRenderListener(OnMapRenderListener listener) {
    	this.renderer.addRenderListener(listener);
	}
	
	public void removeRenderListener(OnMapRenderListener listener) {
		this.renderer.removeRenderListener(listener);
	}
}
