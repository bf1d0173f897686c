/*
 * Holds one process-wide table of string settings for map tile requests, and builds tile URL
 * templates whose placeholder tokens are the same strings as the setting keys. The singleton is
 * created by either getInstance, which loads and saves the table through a PersistentStore, or
 * getDefaultInstance, which keeps it only in memory; whichever runs first fixes the instance for
 * both. Construction fills the map scheme and language defaults into blank keys. It then derives a
 * geopolitical view country from the SIM's mobile country code, or from the default locale when no
 * SIM code is found, and stores it only when that country is in the supported list.
 */
package com.here.android.mpa.internal;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class MapSettings extends BaseCache {
	
	/**
	 * Each key names both a settings entry and the literal token placed in the URL templates
	 * below, so the two always match; for example the built host begins with the text
	 * SERVER-NUMBER.
	 */
	public static final String 	MAP_SCHEME_KEY 			 = "MAP-SCHEME";
	public static final String 	ZOOM_KEY 						 = "ZOOM";
	public static final String 	COL_KEY 							 = "COL";
	public static final String 	ROW_KEY 							 = "ROW";
	public static final String 	SERVER_NUMBER_KEY 	 = "SERVER-NUMBER";
	public static final String 	APP_ID_KEY						   = "HERE-APP-ID";
	public static final String 	APP_TOKEN_KEY					   = "HERE-APP-TOKEN";
	public static final String  PRIMARY_LANG_KEY		 = "PRIMARY-LANGUAGE";
	public static final String  SECONDARY_LANG_KEY	 = "SECONDARY-LANGUAGE";
	public static final String  GPV_KEY								 = "GEPOPLITICAL-VIEW";
	
	//Defaults
	private static final String DEFAULT_MAP_SCHEME = "normal.day";
	private static final String DEFAULT_PRIMARY_LANG = "eng";
	private static final String DEFAULT_SECONDARY_LANG = "def";
	/**
	 * The value -1 means no override; any other value is put ahead of all SIM codes in
	 * collectSimMccs and so decides the country.
	 */
	private static int mccOverride = -1;
	
	/**
	 * Exact, upper-case three-letter codes; only a derived country found in this list is stored
	 * under GPV_KEY. The list is wrapped unmodifiable so getViewCountries can hand it out
	 * directly.
	 */
	private static final List<String> SUPPORTED_VIEW_CUSTOMIZATION_COUNTRIES;
	static {
		final List<String> supportedCountries = new ArrayList<String>();
		supportedCountries.add("ARE");
		supportedCountries.add("ARG");
		supportedCountries.add("BHR");
		supportedCountries.add("EGY");
		supportedCountries.add("IND");
		supportedCountries.add("KWT");
		supportedCountries.add("MAR");
		supportedCountries.add("OMN");
		supportedCountries.add("PAK");
		supportedCountries.add("QAT");
		supportedCountries.add("RUS");
		supportedCountries.add("SAU");
		supportedCountries.add("TUR");
		supportedCountries.add("VNM");
		SUPPORTED_VIEW_CUSTOMIZATION_COUNTRIES = Collections.unmodifiableList(supportedCountries);
	}
	
	/**
	 * Picks the aerial host for three schemes and the base host for all others, including the
	 * default normal.day; the tile size is the only real value written into the template. Example:
	 * ("satellite.day", 256) gives the aerial template with the path segment 256 before /png8. A
	 * null scheme throws NullPointerException at compareTo.
	 */
	public static final String getTileUrl(String mapScheme, int tileSize) {
		
		int compare = 0;
		
		// A compareTo result of zero is an exact, case-sensitive match, so "Satellite.day" falls
		// through to the base host.
		if ((mapScheme.compareTo("hybrid.day") == compare) || 
				(mapScheme.compareTo("satellite.day") == compare) || 
				(mapScheme.compareTo("terrain.day") == compare)) {
			
			return buildAerialUrl(tileSize);
			
		} else
			return buildMapUrl(tileSize);
		
	}

	/**
	 * volatile lets the double-checked locking in both factory methods hand a fully built instance
	 * to other threads.
	 */
	private static volatile MapSettings instance = null;
	
	/**
	 * Null for the instance built by getDefaultInstance; loadDefaults checks for this before
	 * saving.
	 */
	private PersistentStore settingsStore;
	private Hashtable<String, String> settings;
	/**
	 * Listeners are held weakly, so registering one does not keep it alive.
	 */
	private WeakListenerList<ChangeListener> listeners;
	private Context appContext = null;
	
	/**
	 * The context is used only when this call creates the singleton; once either factory has run,
	 * later contexts are ignored.
	 */
	public static MapSettings getInstance(Context context) {
		if (instance == null) {
		  synchronized (MapSettings.class) {
		    if (instance == null)
		      instance = new MapSettings(context);
		  }
		}
			
		return instance;
	}
	
	private static final String buildMapUrl(int tileSize) {
		
		final StringBuilder urlBuilder = new StringBuilder();

		// The key constants are appended as literal tokens, so the host starts with SERVER-NUMBER
		// and the path reads MAP-SCHEME/ZOOM/COL/ROW/<tileSize>/png8, followed by query parameters
		// whose values are the remaining key names.
		urlBuilder.append("https://").append(SERVER_NUMBER_KEY).append(".base.maps.api.here.com").
		append("/maptile/2.1/maptile/newest/").append(MAP_SCHEME_KEY).append("/").append(ZOOM_KEY).
		append("/").append(COL_KEY).append("/").append(ROW_KEY).append("/").append(Integer.toString(tileSize)).
		append("/png8").append("?").
		append("app_id=").append(APP_ID_KEY).append("&").
		append("app_code=").append(APP_TOKEN_KEY).append("&").
		append("lg=").append(PRIMARY_LANG_KEY).append("&").
		append("lg2=").append(SECONDARY_LANG_KEY).append("&").
		append("pview=").append(GPV_KEY);
		
		return urlBuilder.toString();
	}
	
	private static final String buildAerialUrl(int tileSize) {
		final StringBuilder urlBuilder = new StringBuilder();
		
		// Same template as buildMapUrl except for the aerial host name.
		urlBuilder.append("https://").append(SERVER_NUMBER_KEY).append(".aerial.maps.api.here.com").
		append("/maptile/2.1/maptile/newest/").append(MAP_SCHEME_KEY).append("/").append(ZOOM_KEY).
		append("/").append(COL_KEY).append("/").append(ROW_KEY).append("/").append(Integer.toString(tileSize)).
		append("/png8").append("?").
		append("app_id=").append(APP_ID_KEY).append("&").
		append("app_code=").append(APP_TOKEN_KEY).append("&").
		append("lg=").append(PRIMARY_LANG_KEY).append("&").
		append("lg2=").append(SECONDARY_LANG_KEY).append("&").
		append("pview=").append(GPV_KEY);
		
		return urlBuilder.toString();
	}
	
	/**
	 * The saved table is loaded before defaults are applied, so stored values win and only missing
	 * or blank keys receive defaults.
	 */
	private MapSettings(Context context) {
		settingsStore = new PersistentStore(context);
		
		listeners = new WeakListenerList<ChangeListener>();
		// The unchecked cast assumes the archive holds a Hashtable of strings; a null result
		// starts an empty table.
		settings = (Hashtable<String, String>) settingsStore.load("SettingsManager.archive");
		if (settings == null)
			settings = new Hashtable<String, String>();
		
		// Keeps the application context rather than the passed one, since the singleton outlives
		// any single caller; telephony lookups use it later.
		appContext = context.getApplicationContext();
		
		// Must run last: it reads settings and appContext, both set above.
		loadDefaults();
	}
	
	/**
	 * Shares the instance field with getInstance, so if a Context-built instance already exists it
	 * is returned, store included, instead of an in-memory one.
	 */
	public static final MapSettings getDefaultInstance() {
	    if (instance == null) {
	      synchronized (MapSettings.class) {
	        if (instance == null)
	          instance = new MapSettings();
	      }
	    }
	      
	    return instance;
	}
	
	private MapSettings() {
		settings = new Hashtable<String, String>();
		// Without a caller context, the telephony lookups use the context from ApplicationHolder.
		appContext = ApplicationHolder.getAppContext();
		
		listeners = new WeakListenerList<ChangeListener>();
		
		loadDefaults();
	}
	
	/**
	 * Runs on every construction, so the geopolitical view is recomputed from the current SIM or
	 * locale rather than taken from the saved table.
	 */
	private void loadDefaults() {
		putDefault(MAP_SCHEME_KEY, DEFAULT_MAP_SCHEME);
		putDefault(PRIMARY_LANG_KEY, DEFAULT_PRIMARY_LANG);
		putDefault(SECONDARY_LANG_KEY, DEFAULT_SECONDARY_LANG);
		updateGeoPoliticalView();
		// Persists the merged table, including any new geopolitical view, only when a store
		// exists.
		if (this.settingsStore != null)
			this.settingsStore.save(this.settings, "SettingsManager.archive");
	}
	
	private void putDefault(String key, String value) {
		// get trims the key, and a stored value of only spaces counts as unset: " " under
		// PRIMARY-LANGUAGE becomes eng.
		String existing = get(key);
		if (existing == null || existing.trim().equals("")) 
			settings.put(key, value);
	}
	
	public String get(String key) {
		// A missing key returns null, not the empty string, so callers must check for null. Spaces
		// around the key are ignored, so " ZOOM " reads ZOOM.
		if (settings == null)
			return "";
		else
			return settings.get(key.trim());
	}
	
	public void set(String key, String value) {
		// Stores the key as given, untrimmed, and writes only to memory; the store is not saved
		// here.
		settings.put(key, value);
	}
	
	public void addListener(ChangeListener listener) {
		if (listener != null)
			listeners.add(new WeakReference<ChangeListener>(listener));
	}
	
	// -- Geo political view processing -- 
	
	/**
	 * Updates the {@link Locale country code} based on {@link android.telephony.TelephonyManager SIM card} if it is supported view customization
	 */
	private void updateGeoPoliticalView() {
		// Cleared first so a previously saved country does not survive when the current SIM or
		// locale gives no supported country.
		settings.remove(GPV_KEY);
		String countryCode = null;
		
		final List<Integer> MCCs = new ArrayList<>();
		// SIM codes take priority; the locale is consulted only when none were found.
		collectSimMccs(MCCs);
		
		if (MCCs.isEmpty()) {
			try {
				Locale locale = LocaleProvider.getDefaultLocale();
				// getISO3Country throws MissingResourceException when the locale's country has no
				// three-letter code; the catch leaves countryCode null, so no view is set.
				countryCode = locale.getISO3Country();
			} catch (Exception e) {
				Logger.d(this.getClass().getName(), "Unable to get country code from locale " + e.getLocalizedMessage());
			}
		} else {
			// Only the first code counts: the override if set, else the lowest multi-SIM code
			// after sorting, else the single SIM code. Example: 250 maps to RUS, which is
			// supported, so the view becomes RUS; 262 maps to DEU, which is not, so nothing is
			// stored.
			countryCode = countryForMcc(MCCs.get(0));
		}
		
		// contains is case-sensitive, so a locale code must match the upper-case list exactly.
		if (countryCode != null && !countryCode.isEmpty() && getViewCountries().contains(countryCode)) {
            set(GPV_KEY, countryCode);
		}
	}
	
	private void collectSimMccs(List<Integer> MCCs) {
		// Multi-SIM codes are tried first; the single-SIM TelephonyManager is queried only when
		// that yields nothing.
		addMultiSimMccs(MCCs);
		
		if (MCCs.isEmpty()) {
			TelephonyManager telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
			// getSimOperator returns digits whose first three are the mobile country code; null or
			// shorter text adds nothing.
			Integer simMcc = parseMcc(telephonyManager.getSimOperator());
			if (simMcc != null) {
				MCCs.add(simMcc);
			}
		}
		
		if (mccOverride != -1) {
			// Inserted at index 0 so it takes precedence; it may duplicate a SIM code already in
			// the list.
			MCCs.add(0, mccOverride);
		}
	}
	
	private Integer parseMcc(String simOperator) {
		Integer simMcc = null;
		// Example: "25001" yields 250; null or fewer than three characters yields null. A
		// non-numeric prefix makes parseInt throw NumberFormatException.
		if (simOperator != null && simOperator.length() >= 3) {
			String simOperatorMcc = simOperator.substring(0, 3);
			simMcc = Integer.parseInt(simOperatorMcc);
		}
		return simMcc;
	}
    
	private List<Integer> addMultiSimMccs(List<Integer> MCCs) {
		try {
			// Use reflection to get access to dual sim support
       Class<?> msimClass = Class.forName("android.telephony.MSimTelephonyManager");
       // The service name is read from a Context field by reflection; where the field does not
       // exist, NoSuchFieldException ends the lookup.
       String MSIM_TELEPHONY_SERVICE = (String) Context.class.getDeclaredField("MSIM_TELEPHONY_SERVICE").get(appContext);
       Object msimTm = appContext.getSystemService(MSIM_TELEPHONY_SERVICE);
 
       Method methodGetSimOperator = msimClass.getDeclaredMethod("getSimOperator", int.class);
 
       // Queries subscriptions 0 and 1, so this loop adds at most two codes.
       for (int subscriptionId = 0; subscriptionId < 2; subscriptionId++) {
       	 final Integer multisim_mcc = parseMcc((String) methodGetSimOperator.invoke(msimTm, subscriptionId));
           // binarySearch needs a sorted list, hence the sort after each add; a code already
           // present, as with two SIMs from one country, is not added twice.
           if (multisim_mcc != null && Collections.binarySearch(MCCs, multisim_mcc) < 0) {
	            MCCs.add(multisim_mcc);
	        		// We shift the list, so we must resort to continue the binary search logic
	        		Collections.sort(MCCs);
           }
       }
            
		} catch (ClassNotFoundException e) {
     	// A missing class is logged at debug level, unlike the other failures, and leaves the list
     	// empty so the single-SIM path runs.
     	Logger.d(this.getClass().getName(), "Couldn't find the MSimTelephonyManager class on this device");
		} catch (NoSuchFieldException e) {
			Logger.e(this.getClass().getName(), "Couldn't find the MSIM_TELEPHONY_SERVICE field from Context: " + e.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			Logger.e(this.getClass().getName(), "Couldn't find the getSimOperator method: " + e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			Logger.e(this.getClass().getName(), "Failed to invoke the getSimOperator method: " + e.getLocalizedMessage());
		} catch (Throwable e) {
			// Catches anything else, including a ClassCastException from the invoke result or a
			// NumberFormatException from parseMcc; a code added for subscription 0 before the
			// failure stays in the list.
			Logger.e(this.getClass().getName(), "Failed to invoke the getSimOperator method for unknown reason: " + e.getLocalizedMessage());            			
		}
		
		return MCCs;
	}
	
	private String countryForMcc(Integer mcc) {
        // The table is rebuilt on each call, which happens at most once per construction.
        SparseArray<String> lMCCs = new SparseArray<String>();

        // Build the MCC to ISO3 country code map
        lMCCs.put(202, "GRC");
        lMCCs.put(204, "NLD");
        lMCCs.put(206, "BEL");
        lMCCs.put(208, "FRA");
        lMCCs.put(212, "MCO");
        lMCCs.put(213, "AND");
        lMCCs.put(214, "ESP");
        lMCCs.put(216, "HUN");
        lMCCs.put(218, "BIH");
        lMCCs.put(219, "HRV");
        lMCCs.put(220, "SRB");
        lMCCs.put(222, "ITA");
        lMCCs.put(225, "VAT");
        lMCCs.put(226, "ROU");
        lMCCs.put(228, "CHE");
        lMCCs.put(230, "CZE");
        lMCCs.put(231, "SVK");
        lMCCs.put(232, "AUT");
        lMCCs.put(234, "GBR");
        lMCCs.put(235, "GBR");
        lMCCs.put(238, "DNK");
        lMCCs.put(240, "SWE");
        lMCCs.put(242, "NOR");
        lMCCs.put(244, "FIN");
        lMCCs.put(246, "LTU");
        lMCCs.put(247, "LVA");
        lMCCs.put(248, "EST");
        lMCCs.put(250, "RUS");
        lMCCs.put(255, "UKR");
        lMCCs.put(257, "BLR");
        lMCCs.put(259, "MDA");
        lMCCs.put(260, "POL");
        lMCCs.put(262, "DEU");
        lMCCs.put(266, "GIB");
        lMCCs.put(268, "PRT");
        lMCCs.put(270, "LUX");
        lMCCs.put(272, "IRL");
        lMCCs.put(274, "ISL");
        lMCCs.put(276, "ALB");
        lMCCs.put(278, "MLT");
        lMCCs.put(280, "CYP");
        lMCCs.put(282, "GEO");
        lMCCs.put(283, "ARM");
        lMCCs.put(284, "BGR");
        lMCCs.put(286, "TUR");
        lMCCs.put(288, "FRO");
        lMCCs.put(290, "GRL");
        lMCCs.put(292, "SMR");
        lMCCs.put(293, "SVN");
        lMCCs.put(294, "MKD");
        lMCCs.put(295, "LIE");
        lMCCs.put(302, "CAN");
        lMCCs.put(308, "SPM");
        // Several codes can map to one country, as with 310 to 316 for USA and 424, 430 and 431
        // for ARE.
        lMCCs.put(310, "USA");
        lMCCs.put(311, "USA");
        lMCCs.put(312, "USA");
        lMCCs.put(313, "USA");
        lMCCs.put(314, "USA");
        lMCCs.put(315, "USA");
        lMCCs.put(316, "USA");
        lMCCs.put(330, "PRI");
        lMCCs.put(332, "VIR");
        lMCCs.put(334, "MEX");
        lMCCs.put(338, "JAM");
        lMCCs.put(340, "GLP");
        lMCCs.put(340, "MTQ"); 
        lMCCs.put(342, "BRB");
        lMCCs.put(344, "ATG");
        lMCCs.put(346, "CYM");
        lMCCs.put(348, "VGB");
        lMCCs.put(350, "BMU");
        lMCCs.put(352, "GRD");
        lMCCs.put(354, "MSR");
        lMCCs.put(356, "KNA");
        lMCCs.put(358, "LCA");
        lMCCs.put(360, "VCT");
        lMCCs.put(363, "ABW");
        lMCCs.put(364, "BHS");
        lMCCs.put(365, "AIA");
        lMCCs.put(366, "DMA");
        lMCCs.put(368, "CUB");
        lMCCs.put(370, "DOM");
        lMCCs.put(372, "HTI");
        lMCCs.put(374, "TTO");
        lMCCs.put(376, "TCA");
        lMCCs.put(400, "AZE");
        lMCCs.put(401, "KAZ");
        lMCCs.put(402, "BTN");
        lMCCs.put(404, "IND");
        lMCCs.put(410, "PAK");
        lMCCs.put(412, "AFG");
        lMCCs.put(413, "LKA");
        lMCCs.put(414, "MMR");
        lMCCs.put(415, "LBN");
        lMCCs.put(416, "JOR");
        lMCCs.put(417, "SYR");
        lMCCs.put(418, "IRQ");
        lMCCs.put(419, "KWT");
        lMCCs.put(420, "SAU");
        lMCCs.put(421, "YEM");
        lMCCs.put(422, "OMN");
        lMCCs.put(424, "ARE");
        lMCCs.put(425, "ISR");
        lMCCs.put(426, "BHR");
        lMCCs.put(427, "QAT");
        lMCCs.put(428, "MNG");
        lMCCs.put(429, "NPL");
        lMCCs.put(430, "ARE");
        lMCCs.put(431, "ARE");
        lMCCs.put(432, "IRN");
        lMCCs.put(434, "UZB");
        lMCCs.put(436, "TJK");
        lMCCs.put(437, "KGZ");
        lMCCs.put(438, "TKM");
        lMCCs.put(440, "JPN");
        lMCCs.put(441, "JPN");
        lMCCs.put(450, "KOR");
        lMCCs.put(452, "VNM");
        lMCCs.put(455, "MAC");
        lMCCs.put(456, "KHM");
        lMCCs.put(457, "LAO");
        lMCCs.put(460, "CHN");
        lMCCs.put(461, "CHN");
        lMCCs.put(466, "TWN");
        lMCCs.put(467, "PRK");
        lMCCs.put(470, "BGD");
        lMCCs.put(472, "MDV");
        lMCCs.put(502, "MYS");
        lMCCs.put(505, "AUS");
        lMCCs.put(510, "IDN");
        lMCCs.put(514, "TLS");
        lMCCs.put(515, "PHL");
        lMCCs.put(520, "THA");
        lMCCs.put(525, "SGP");
        lMCCs.put(528, "BRN");
        lMCCs.put(530, "NZL");
        lMCCs.put(534, "MNP");
        lMCCs.put(535, "GUM");
        lMCCs.put(536, "NRU");
        lMCCs.put(537, "PNG");
        lMCCs.put(539, "TON");
        lMCCs.put(540, "SLB");
        lMCCs.put(541, "VUT");
        lMCCs.put(542, "FJI");
        lMCCs.put(543, "WLF");
        lMCCs.put(544, "ASM");
        lMCCs.put(545, "KIR");
        lMCCs.put(546, "NCL");
        lMCCs.put(547, "PYF");
        lMCCs.put(548, "COK");
        lMCCs.put(549, "WSM");
        lMCCs.put(550, "FSM");
        lMCCs.put(551, "MHL");
        lMCCs.put(552, "PLW");
        lMCCs.put(602, "EGY");
        lMCCs.put(603, "DZA");
        lMCCs.put(604, "MAR");
        lMCCs.put(605, "TUN");
        lMCCs.put(606, "LBY");
        lMCCs.put(607, "GMB");
        lMCCs.put(608, "SEN");
        lMCCs.put(609, "MRT");
        lMCCs.put(610, "MLI");
        lMCCs.put(611, "GIN");
        lMCCs.put(612, "CIV");
        lMCCs.put(613, "BFA");
        lMCCs.put(614, "NER");
        lMCCs.put(615, "TGO");
        lMCCs.put(616, "BEN");
        lMCCs.put(617, "MUS");
        lMCCs.put(618, "LBR");
        lMCCs.put(619, "SLE");
        lMCCs.put(620, "GHA");
        lMCCs.put(621, "NGA");
        lMCCs.put(622, "TCD");
        lMCCs.put(623, "CAF");
        lMCCs.put(624, "CMR");
        lMCCs.put(625, "CPV");
        lMCCs.put(626, "STP");
        lMCCs.put(627, "GNQ");
        lMCCs.put(628, "GAB");
        lMCCs.put(629, "COG");
        lMCCs.put(630, "COD");
        lMCCs.put(631, "AGO");
        lMCCs.put(632, "GNB");
        lMCCs.put(633, "SYC");
        lMCCs.put(634, "SDN");
        lMCCs.put(635, "RWA");
        lMCCs.put(636, "ETH");
        lMCCs.put(637, "SOM");
        lMCCs.put(638, "DJI");
        lMCCs.put(639, "KEN");
        lMCCs.put(640, "TZA");
        lMCCs.put(641, "UGA");
        lMCCs.put(642, "BDI");
        lMCCs.put(643, "MOZ");
        lMCCs.put(645, "ZMB");
        lMCCs.put(646, "MDG");
        lMCCs.put(647, "REU");
        lMCCs.put(648, "ZWE");
        lMCCs.put(649, "NAM");
        lMCCs.put(650, "MWI");
        lMCCs.put(651, "LSO");
        lMCCs.put(652, "BWA");
        lMCCs.put(653, "SWZ");
        lMCCs.put(654, "COM");
        lMCCs.put(655, "ZAF");
        lMCCs.put(657, "ERI");
        lMCCs.put(702, "BLZ");
        lMCCs.put(704, "GTM");
        lMCCs.put(706, "SLV");
        lMCCs.put(710, "NIC");
        lMCCs.put(712, "CRI");
        lMCCs.put(714, "PAN");
        lMCCs.put(716, "PER");
        lMCCs.put(722, "ARG");
        lMCCs.put(724, "BRA");
        lMCCs.put(730, "CHL");
        lMCCs.put(732, "COL");
        lMCCs.put(734, "VEN");
        lMCCs.put(736, "BOL");
        lMCCs.put(738, "GUY");
        lMCCs.put(740, "ECU");
        lMCCs.put(742, "GUF");
        lMCCs.put(744, "PRY");
        lMCCs.put(746, "SUR");
        lMCCs.put(748, "URY");
        
        // An unlisted code such as 999 returns null, which updateGeoPoliticalView treats as no
        // country.
        return lMCCs.get(mcc);
    }
	
	private List<String> getViewCountries() {
		// Returns the shared unmodifiable list itself.
		return SUPPORTED_VIEW_CUSTOMIZATION_COUNTRIES;
	}
}
