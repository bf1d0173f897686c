package com.here.android.mpa.internal;

/**
 * A tile layer: where its tiles come from and where it stacks. An empty URL pattern means the map
 * service's tiles for the current scheme; ("", null, -1) is the base map.
 */
public class GestureListener {
    private final String urlPattern;
    private final String name;
    private final int zIndex;
    private int tileSize = 256;
    private Integer id;

    public GestureListener(String urlPattern, String name, int zIndex) {
        this.urlPattern = urlPattern;
        this.name = name;
        this.zIndex = zIndex;
    }

    public void setTileSize(int tileSize) {
        this.tileSize = tileSize;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * The pattern with the MapSettings keys replaced by the tile's position and the settings'
     * values. Keys taking user values go last, so those values are not scanned again.
     */
    public String getTileUrl(int x, int y, int zoom) {
        MapSettings settings = MapSettings.getDefaultInstance();
        String scheme = settings.get(MapSettings.MAP_SCHEME_KEY);
        StringBuilder url = new StringBuilder(urlPattern.isEmpty() ? MapSettings.getTileUrl(scheme, tileSize) : urlPattern);
        IoUtils.replaceAll(url, MapSettings.MAP_SCHEME_KEY, scheme);
        IoUtils.replaceAll(url, MapSettings.ZOOM_KEY, Integer.toString(zoom));
        IoUtils.replaceAll(url, MapSettings.COL_KEY, Integer.toString(x));
        IoUtils.replaceAll(url, MapSettings.ROW_KEY, Integer.toString(y));
        IoUtils.replaceAll(url, MapSettings.SERVER_NUMBER_KEY, Integer.toString((x + y) % 4 + 1));
        String[] keys = { MapSettings.APP_ID_KEY, MapSettings.APP_TOKEN_KEY, MapSettings.PRIMARY_LANG_KEY,
                MapSettings.SECONDARY_LANG_KEY, MapSettings.GPV_KEY };
        for (String key : keys) {
            IoUtils.replaceAll(url, key, StringUtils.nullToEmpty(settings.get(key)));
        }
        return url.toString();
    }
}
