/*
 * Checks MapSettings: the shared instance, default values, the tile URL templates for each scheme,
 * values read back from the saved settings file, and the geopolitical view. That view is taken
 * from the SIM operator, or from the default locale when there is no operator. Tests build
 * separate instances by calling the Context constructor through reflection, so each one reads
 * storage, the SIM and the locale afresh. The default locale is restored after every test.
 */
package com.here.android.mpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {
    /**
     * Captured when the test object is made, before any test changes the default locale, so
     * tearDown can restore it.
     */
    private final Locale deviceLocale = Locale.getDefault();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ApplicationHolder.init(context);
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
    }

    /** A settings instance as a new process would make it; the shared one is made once. */
    private MapSettings newInstance() throws Exception {
        Constructor<MapSettings> constructor = MapSettings.class.getDeclaredConstructor(Context.class);
        // The Context constructor is called directly, bypassing getInstance, so this instance runs
        // the whole loading path again.
        constructor.setAccessible(true);
        return constructor.newInstance(context);
    }

    @Test
    public void defaultsAndTileUrlTemplates() throws Exception {
        // The value is set through getInstance and read back through getDefaultInstance, which
        // shows that both return the same shared object.
        MapSettings.getInstance(context).set(MapSettings.APP_ID_KEY, "my-id");
        MapSettings fresh = newInstance();

        assertEquals("my-id", MapSettings.getDefaultInstance().get(MapSettings.APP_ID_KEY));
        assertEquals("normal.day", fresh.get(MapSettings.MAP_SCHEME_KEY));
        assertEquals("eng", fresh.get(MapSettings.PRIMARY_LANG_KEY));
        assertEquals("def", fresh.get(MapSettings.SECONDARY_LANG_KEY));
        // Server number, scheme, zoom, column, row and app id stay as placeholders, while the tile
        // size is written in.
        assertTrue(MapSettings.getTileUrl("normal.day", 256).startsWith(
                "https://SERVER-NUMBER.base.maps.api.here.com/maptile/2.1/maptile/newest/MAP-SCHEME/ZOOM/COL/ROW/256/png8?app_id=HERE-APP-ID&"));
        // Satellite schemes go to the aerial host, but the grey satellite variant stays on the
        // base host.
        assertTrue(MapSettings.getTileUrl("satellite.day", 512).startsWith("https://SERVER-NUMBER.aerial.maps.api.here.com/"));
        assertTrue(MapSettings.getTileUrl("satellite.day.grey", 256).contains(".base."));
    }

    @Test
    public void savedSettingsSurviveAndBlanksGetDefaults() throws Exception {
        Hashtable<String, String> saved = new Hashtable<String, String>();
        saved.put(MapSettings.MAP_SCHEME_KEY, "  ");
        saved.put(MapSettings.PRIMARY_LANG_KEY, "ger");
        saved.put("CUSTOM", "kept");
        // Written straight to the archive the settings load from, before any new instance reads
        // it.
        new PersistentStore(context).save(saved, "SettingsManager.archive");

        MapSettings settings = newInstance();

        // The blank saved scheme is replaced by the default. The reload below shows that this
        // default is also written back to the archive.
        assertEquals("normal.day", settings.get(MapSettings.MAP_SCHEME_KEY));
        // The key has spaces around it yet still finds the saved language, so lookup trims keys.
        assertEquals("ger", settings.get(" PRIMARY-LANGUAGE "));
        assertEquals("kept", settings.get("CUSTOM"));
        @SuppressWarnings("unchecked")
        Hashtable<String, String> resaved = (Hashtable<String, String>) new PersistentStore(context).load("SettingsManager.archive");
        assertEquals("normal.day", resaved.get(MapSettings.MAP_SCHEME_KEY));
    }

    @Test
    public void geopoliticalViewComesFromSimOrElseLocale() throws Exception {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephony).setSimOperator("40445");
        // Each check uses a new instance, which reads the SIM operator set just before it.
        assertEquals("IND", newInstance().get(MapSettings.GPV_KEY));

        // A country without its own view gets none, even when the locale has one.
        shadowOf(telephony).setSimOperator("310260");
        Locale.setDefault(new Locale("ru", "RU"));
        assertNull(newInstance().get(MapSettings.GPV_KEY));

        shadowOf(telephony).setSimOperator("");
        // With no SIM operator the default locale decides, so the Russian locale gives RUS.
        assertEquals("RUS", newInstance().get(MapSettings.GPV_KEY));
    }
}
