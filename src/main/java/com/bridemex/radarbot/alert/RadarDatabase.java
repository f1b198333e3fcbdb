/*
 * Loads the radar points for the current country into a singleton and formats distances and speeds
 * in the loaded unit system. getInstance creates the instance, which deletes stored files of an
 * older format and loads the SI units. setCountry then fixes AppUtils.country and dataDir, and
 * loadDatabase copies assets, reads the semicolon file into pois and reloads units named in its
 * header. filterByRadius and setSecondaryPois keep filteredPois as the radius subset plus
 * secondary points. Static RADARS, DISTANCE_WARNING_SPEEDS and the AppSettings arrays are shared
 * state, rewritten on each unit load.
 */
package com.bridemex.radarbot.alert;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renroren.util.Logger;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.Diagnostics;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.common.io.FileUtils;
import utils.common.text.StringUtils;

public class RadarDatabase {
	/**
	 * Alert types accepted by setMyAlerts and setSecondaryPois; a point whose alertType is not
	 * listed is dropped.
	 */
	public static final int[] ALLOWED_CATEGORIES = {0, 1, 2, 3, 5, 6, 7};
	public static final int[] ALERT_TIMES = {Integer.MAX_VALUE, 3 * 60, 2 * 60, 60};
	/**
	 * Speeds from the units file's distance_warning list, in file order; null until parseRadarDb
	 * first reaches that list.
	 */
	public static int[] DISTANCE_WARNING_SPEEDS = null;
	/**
	 * Filled with the country and the extension "db", so a country code xx gives radars_xx.db.
	 */
	private static String DB_FILE_FORMAT = "radars_%s.%s";
	/**
	 * Created lazily by getInstance; reloadDatabase does nothing while it is null.
	 */
	public static RadarDatabase INSTANCE = null;
	/**
	 * Radar type table, cleared and refilled from the units file's radars array on each successful
	 * parse; lookups by name or id scan it linearly.
	 */
	public static ArrayList<RadarEntry> RADARS = new ArrayList<>();
	public static String DB_VERSION_PREF_KEY_NAME = "DB_VERSION_PREF_KEY";
	/**
	 * Every point read from the database file whose type name was found in RADARS.
	 */
	public ArrayList<Alert> pois = new ArrayList<>();
	public ArrayList<Alert> filteredPois = new ArrayList<>();
	private ArrayList<Alert> radiusPois = new ArrayList<>();
	private ArrayList<Alert> secondaryPois = new ArrayList<>();
	private ArrayList<Alert> myAlerts = new ArrayList<>();
	/**
	 * Speed to warning distance from distance_warning; entries build up across unit loads and are
	 * cleared only on a country switch.
	 */
	HashMap<Integer, Integer> speedToDistance = null;
	public int version;
	public String lastUpdate;
	public int radarCount;
	public String country;
	/**
	 * False while loadDatabase runs, true once it has run with a country set; getInstance reloads
	 * while it is false.
	 */
	private boolean loaded;
	String unitCode;
	String unitDistance;
	String subunitDistance;
	String unitSpeed;
	String stdUnitSpeed;
	/**
	 * Multiplied by meters in formatDistance; 0 when the units file omits it.
	 */
	double unitDistanceFactor;
	double subunitDistanceFactor;
	float unitSpeedFactor;


	/**
	 * loadUnits writes into speedToDistance, so the map is created before the SI units are loaded.
	 */
	private RadarDatabase() {
		migrateDatabaseFormat();
		speedToDistance = new HashMap<Integer, Integer>();
		loadUnits("si");
	}

	String getTestData() {
		return buildTestData();
	}

	/**
	 * Test mode builds text from buildTestData; otherwise the whole current country file is read
	 * into memory and each byte is lowered by 16, the same shift readFileVersion applies, before
	 * being wrapped as a stream.
	 */
	private InputStream openStream(boolean test) throws IOException {

		ByteArrayInputStream stream;
		if (test) {
			// for testing only
			stream = new ByteArrayInputStream(getTestData().getBytes("UTF-8"));
		} else {
			String path = AppUtils.dataDir + getCurrentDbFileName();
			RandomAccessFile fich = new RandomAccessFile(path, "r");
			int filelen = (int) fich.length();
			byte[] data = new byte[filelen];
			fich.read(data);
			fich.close();
			for (int i = 0; i < filelen; i++) {
				data[i] = (byte) (data[i] - 16);
			}
			stream = new ByteArrayInputStream(data);
		}

		return stream;
	}

	/**
	 * Looks up a string resource by name at run time; returns null when no resource has that name,
	 * so unit labels can be null.
	 */
	private String getStringResource(String res) {
		Context context = RadarApp.getAppContext();
		int resourceId = context.getResources().getIdentifier(res, "string", context.getPackageName());
		if (resourceId != 0) {
			return context.getString(resourceId);
		}
		return null;
	}

	/**
	 * initialAlertDistances is filled from "Distancias_Aviso_Inicial" and indexed by getAlertDistance.
	 */
	private void parseAppSettings(JSONObject root) throws JSONException {
		// A missing AppSettings object throws here, after parseRadarDb has already replaced the
		// radar table.
		JSONObject settings = root.getJSONObject("AppSettings");

		JSONArray array;

		// RadarTypeIds
		array = settings.getJSONArray("Distancias_Aviso_Inicial");
		AppSettings.initialAlertDistances = new int[array.length()];
		for (int i = 0; i < array.length(); i++) {
			AppSettings.initialAlertDistances[i] = array.getInt(i);
		}

		// AlertTypeIds
		array = settings.getJSONArray("Distancias_Aviso_Final");
		AppSettings.finalAlertDistances = new int[array.length()];
		for (int i = 0; i < array.length(); i++) {
			AppSettings.finalAlertDistances[i] = array.getInt(i);
		}

		// Any missing array throws and leaves the arrays after it from the previous load.
		array = settings.getJSONArray("user_speed_limit");
		AppSettings.speedLimits = new int[array.length()];
		for (int i = 0; i < array.length(); i++) {
			AppSettings.speedLimits[i] = array.getInt(i);
		}
	}

	/**
	 * Resets all loaded state, including the start coordinates, before parsing, so a failed read
	 * leaves an empty pois list rather than the previous country's points.
	 */
	private boolean readDatabaseFile() {
		// Copying assets first gives a fresh install the file in dataDir that openStream reads.
		copyAllAssets(false);
		country = AppUtils.country;
		version = 0;
		lastUpdate = currentDate();
		radarCount = 0;
		pois.clear();
		filteredPois.clear();
		radiusPois.clear();
		AppUtils.startLongitude = 0;
		AppUtils.startLatitude = 0;
		// loadInfo can set the start coordinates from info.json; readRadarStream replaces them
		// only while one is still 0.
		loadInfo();

		Logger.logVerbose("DB", "load database");

		InputStream stream = null;
		long dtStart = System.currentTimeMillis();
		try {
			stream = openStream(false);
			readRadarStream(stream);

		} catch (Exception ee) {
			Logger.logVerbose("DB", "*** FICHERO CORRUPTO");
			return false;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ee) {
				}
			}
		}

		float t = (System.currentTimeMillis() - dtStart) / 1000.0f;
		Logger.logVerbose("DB", "FICHERO DE RADARES PROCESADO EN  " + t);

		return true;
	}

	/**
	 * The camera flag and gas URL are cleared first so a country without info.json or without
	 * these keys does not keep the previous country's values; the file is read from assets, not
	 * dataDir, and errors are ignored.
	 */
	private void loadInfo() {
		AppUtils.hasCameras = false;
		AppUtils.gasStationsUrl = null;

		try {
			String name = String.format("db/%s/info.json", AppUtils.country);
			String text = FileUtils.readAssetText(RadarApp.getAppContext(), name);
			JSONObject root = new JSONObject(text);
			JSONObject radarDb = root.getJSONObject("Globals");
			AppUtils.startLatitude = radarDb.optDouble("start_lat", 0);
			AppUtils.startLongitude = radarDb.optDouble("start_long", 0);
			AppUtils.hasCameras = radarDb.optBoolean("has_cameras");
			AppUtils.gasStationsUrl = radarDb.optString("gas_stations_url", null);
		} catch (IOException | JSONException ignored) {
		}
	}


	private void parseUnitsHeader(JSONObject root) throws JSONException {
	}

	/**
	 * Unit labels come from string resources keyed by unitCode, e.g. unit_speed_si for the SI
	 * file, while the factors come from the JSON and default to 0. Radar types without has_limit
	 * count as having a limit.
	 */
	private void parseRadarDb(JSONObject root) throws JSONException {
		JSONObject radarDb = root.getJSONObject("RadarDB");
		JSONObject units = radarDb.getJSONObject("units");

		this.stdUnitSpeed = getStringResource("std_unit_speed_" + unitCode);
		unitDistance = getStringResource("unit_distance_" + unitCode);
		subunitDistance = getStringResource("subunit_distance_" + unitCode);
		unitSpeed = getStringResource("unit_speed_" + unitCode);
		unitDistanceFactor = units.optDouble("unit_distance_factor", 0);
		subunitDistanceFactor =units.optDouble("subunit_distance_factor", 0);
		unitSpeedFactor = (float) units.optDouble("unit_speed_factor", 0);

		JSONArray array = radarDb.getJSONArray("distance_warning");
		DISTANCE_WARNING_SPEEDS = new int[array.length()];
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			int speed = obj.optInt("speed");
			int distance = obj.optInt("distance");
			speedToDistance.put(speed, distance);
			DISTANCE_WARNING_SPEEDS[i] = speed;
		}

		array = radarDb.getJSONArray("radars");
		// Clearing happens only after units and distance_warning parse, so a file lacking them
		// keeps the old table.
		RADARS.clear();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			RadarEntry rdb = new RadarEntry();
			rdb.typeId = obj.optInt("id");
			rdb.typeName = obj.optString("type", null);
			rdb.hasLimit = obj.optBoolean("has_limit", true);
			rdb.distanceWarning = obj.optInt("distance_warning");
			// image_info is optional; imageInfo stays null without it.
			if (obj.has("image_info")) {
				JSONObject info = obj.getJSONObject("image_info");
				rdb.imageInfo = new RadarEntry.ImageInfo();
				rdb.imageInfo.name = info.optString("name", null);
				rdb.imageInfo.layout = info.optString("layout", null);
				rdb.imageInfo.customLayout = info.optString("custom_layout", null);
				rdb.imageInfo.background = info.optString("background", null);
				rdb.imageInfo.foreground = info.optString("foreground", null);
				rdb.imageInfo.icon = info.optString("icon", null);
				rdb.imageInfo.noSpeedText = info.optString("no_speed_text", null);
			}
			RADARS.add(rdb);
		}
	}

	/**
	 * Reads units/units_<code>.json from assets with the code lowercased, e.g. "SI" reads
	 * units_si.json, then parses it in order; any failure is printed and swallowed, leaving
	 * whatever the failing step had not yet replaced.
	 */
	private void loadUnits(String units) {
		try {
			unitCode = units.toLowerCase();

			String name = String.format("units/units_%s.json", unitCode);
			String text = FileUtils.readAssetText(RadarApp.getAppContext(), name);
			JSONObject root = new JSONObject(text);
			parseUnitsHeader(root);
			parseRadarDb(root);
			parseAppSettings(root);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * The first line is the header, whose fields 0, 1, 3 and 4 give country, version, radar count
	 * and units code; loading those units replaces RADARS before the body, so type names resolve
	 * against that unit file. Body lines hold id, lat, lon, type name, speed, address, priority,
	 * range, heading and category. Returns pois.size(), which counts only lines whose type
	 * resolved.
	 */
	private int readRadarStream(InputStream stream) throws IOException {

		radarCount = 0;
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		String sCadena = br.readLine();
		boolean cabecera = true;
		while (sCadena != null) {

			String args[] = sCadena.split(";");

			if (cabecera) {
				country = args[0];
				version = Integer.parseInt(args[1]);
				// lastUpdate is the load time, not a value from the header.
				lastUpdate = currentDate();
				radarCount = Integer.parseInt(args[3]);
				String units = args[4];
				loadUnits(units);

				Logger.logVerbose("DB", "Version: " + version);
				Logger.logVerbose("DB", "Date: " + lastUpdate);
				Logger.logVerbose("DB", "Num Radars: " + radarCount);
				cabecera = false;
			} else {

				int id = Integer.parseInt(args[0]);
				double lat = Double.parseDouble(args[1]);
				double lon = Double.parseDouble(args[2]);
				int type = getRadarIdByType(args[3]);
				int speed = Integer.parseInt(args[4]);
				String address = args[5];
				int priority;
				// An empty priority field defaults to 0 for type 1 and to 4 for every other type.
				if (args[6].equals("")) {
					priority = type == 1 ? 0 : 4;
				} else {
					priority = Integer.parseInt(args[6]);
				}
				int rangeMeters = Integer.parseInt(args[7]);
				int heading = Integer.parseInt(args[8]);
				int category = Integer.parseInt(args[9]);
				// Lines with an unknown type name are skipped but can still set the start
				// coordinates below.
				if (type != -1) {
					Alert poi = new Alert(id, lat, lon, type, speed, address, priority, rangeMeters, heading, category);
					pois.add(poi);
					// The id came from RADARS, so the entry is found; each type collects its
					// distinct speeds in ascending order.
					RadarEntry radarEntry = getRadarByType(type);
					if (!radarEntry.distances.contains(speed)) {
						radarEntry.distances.add(speed);
						Collections.sort(radarEntry.distances);
					}
				}

				// Start coordinates fall back to the first line read when either one is still 0,
				// e.g. when info.json gave none.
				if (AppUtils.startLatitude == 0 || AppUtils.startLongitude == 0) {
					AppUtils.startLatitude = lat;
					AppUtils.startLongitude = lon;
				}
			}

			sCadena = br.readLine();
		}

		return pois.size();
	}

	/**
	 * Forced, so a corrupt file triggers one recopy of bundled assets.
	 */
	public static void reloadDatabase() {
		if (INSTANCE != null)
			INSTANCE.loadDatabase(true);
	}

	/**
	 * The change broadcast and the cache clearing only happen when switching from one non-null
	 * country to a different one, not on the first assignment. dataDir is always rebuilt.
	 */
	public static void setCountry(String country) {
		if (country == null) {
			return;
		}
		if (AppUtils.country != null && !AppUtils.country.equals(country)) {
			if (INSTANCE != null) {
				// Icon cache and speed table belong to the old country's units and are cleared
				// before the broadcast.
				AlertIcons.clearCache();
				INSTANCE.speedToDistance.clear();
			}
			Logger.logVerbose("EVENT", "CountryChangedMessage");
			LocalBroadcastManager.getInstance(RadarApp.getAppContext()).sendBroadcast(new Intent("CountryChangedMessage"));
		}
		AppUtils.country = country;
		// dataDir ends with a slash, so file names are appended to it directly.
		AppUtils.dataDir = String.format("%s/db/%s/", RadarApp.getAppContext().getFilesDir().toString(), AppUtils.country);

		Logger.logVerbose("DB", "country = " + AppUtils.country);
		Logger.logVerbose("DB", "BDpathSD = " + AppUtils.dataDir);
		Diagnostics.setStringKey("db.country", country);
	}

	/**
	 * Reconstruye filteredPois con radiusPois + secondaryPois (si isTypeEnabled(11)).
	 */
	private void rebuildPois() {
		filteredPois.clear();
		filteredPois.addAll(radiusPois);
		if (AppSettings.getInstance().isTypeEnabled(11)) {
			filteredPois.addAll(secondaryPois);
		}
	}

	/**
	 * The stored preference wins when set; otherwise the instance's lastUpdate, or an empty string
	 * before any instance exists.
	 */
	public static String getStoredVersion() {
		String strVersion = INSTANCE != null ? INSTANCE.lastUpdate : "";
		return PreferenceManager.getDefaultSharedPreferences(RadarApp.getAppContext()).getString(DB_VERSION_PREF_KEY_NAME, strVersion);
	}

	/**
	 * When the format marker in the radar_db preferences is not 2, deletes every stored country
	 * folder under files/db and records 2, so it runs once per format change; copyAllAssets later
	 * restores files from assets.
	 */
	private static void migrateDatabaseFormat() {
		SharedPreferences pref = RadarApp.getAppContext().getSharedPreferences("radar_db", Context.MODE_PRIVATE);
		if (pref.getInt("DatabaseFormatVersionKey", 0) != 2) {
			File dbpath = new File(RadarApp.getAppContext().getFilesDir(), "db");
			Logger.logVerbose("DB", "New format version. Deleting old databases -> " + dbpath);
			FileUtils.deleteRecursive(dbpath);
			pref.edit().putInt("DatabaseFormatVersionKey", 2).apply();
		}
	}

	/**
	 * Copies db/<country>/<filename> from assets into dataDir when forced or absent; a missing
	 * asset or write error is ignored, and nothing happens before a country is set.
	 */
	private static void copyAssetIfNeeded(String filename, boolean force) {
		if (AppUtils.country == null) {
			return;
		}
		File file = new File(AppUtils.dataDir + filename);
		if (force || !file.exists()) {
			try (InputStream stream = RadarApp.getAppContext().getAssets().open(String.format("db/%s/%s", AppUtils.country, filename))) {
				if (stream != null) {
					Logger.logVerbose("DB", "Copy file from assets: " + filename);
					FileUtils.copyStream(stream, new FileOutputStream(file), true);
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A forced copy overwrites stored files with the bundled ones.
	 */
	public static void copyAllAssets(boolean withForce) {
		copyAssetIfNeeded("info.json", withForce);
		copyAssetIfNeeded(getCurrentDbFileName(), withForce);
		copyAssetIfNeeded("road_cameras_v2.db", withForce);
	}

	/**
	 * Reads only the header line, undoing the 16 shift per character, and returns its second
	 * field, e.g. "xx;7;..." gives 7. Prefers the stored file and falls back to the bundled asset;
	 * any failure, including a missing file, returns 0.
	 */
	public static int readFileVersion() {
		int version = 0;
		BufferedReader br = null;
		try {
			String fileName = getCurrentDbFileName();
			File f = new File(AppUtils.dataDir + fileName);
			if (f.exists()) {
				br = new BufferedReader(new FileReader(f));
			} else {
				InputStream is = RadarApp.getAppContext().getAssets().open(String.format("db/%s/%s", AppUtils.country, fileName));
				br = new BufferedReader(new InputStreamReader(is));
			}

			StringBuilder sbLine = new StringBuilder();
			int c;

			while (true) {
				int raw = br.read();
				if (raw < 0) {
					break;
				}
				c = raw - 16;
				if (c == '\r' || c == '\n') {
					break;
				}
				sbLine.append((char)c);
			}

			String parts[] = sbLine.toString().split(";");
			version = Integer.valueOf(parts[1]);
		}
		catch(Exception ee) {
		} finally {
			if (br != null) {
				try { br.close(); } catch (Exception ee) {}
			}
		}

		return version;
	}

	public static boolean isCurrentCountryInstalled() {
		return isInstalled(AppUtils.country);
	}

	/**
	 * The directory comes from the current country's dataDir, and only the file name follows the
	 * argument.
	 */
	public static boolean isInstalled(String country) {
		boolean installed = false;
		if (country != null) {
			File file = new File(getDbPath(country));
			installed = file.exists();
		}
		return installed;
	}

	public static String getCurrentDbFileName() {
		return getDbFileName(AppUtils.country);
	}

	public static String getDbFileName(String country) {
		return String.format(DB_FILE_FORMAT, country, "db");
	}

	public static String getDbPath(String country) {
		return AppUtils.dataDir + getDbFileName(country);
	}

	public static String currentDate() {
		return formatDate(new Date());
	}

	public static String formatDate(Date date) {
		// The pattern comes from the date_format resource and is formatted with the English
		// locale.
		String format = RadarApp.getAppContext().getString(R.string.date_format);
		return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
	}

	/**
	 * Each call made while not loaded sets the country from settings and reloads, so a load
	 * attempted with no country is retried on the next call.
	 */
	public static RadarDatabase getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RadarDatabase();
		}
		if (!INSTANCE.loaded) {
			setCountry(AppSettings.getMapCountry());
			reloadDatabase();
		}
		return INSTANCE;
	}

	/**
	 * Linear search by name; returns -1 when absent, which readRadarStream uses to skip the line.
	 */
	public int getRadarIdByType(String type) {
		for (RadarEntry rEntry: RADARS) {
			if (type.equals(rEntry.typeName)) {
				return rEntry.typeId;
			}
		}
		Logger.logVerbose("DB", ">>> ERROR: Radar tipo " + type + " no encontrado");
		return -1;
	}

	public String getStdUnitSpeed() {
		return stdUnitSpeed;
	}

	/**
	 * Returns null when no entry has this id.
	 */
	public RadarEntry getRadarByType(int type) {
		for (RadarEntry rEntry : RADARS) {
			if (type == rEntry.typeId) {
				return rEntry;
			}
		}
		Logger.logVerbose("DB", ">>> ERROR: Radar tipo " + type + " no encontrado");
		return null;
	}

	public String getDbVersion() {
		return getStoredVersion();
	}

	public ArrayList<Alert> getSecondaryPois() {
		return secondaryPois;
	}

	/**
	 * Shows the stored preference version or, failing that, the load date.
	 */
	public String getVersionText() {
		Context context = RadarApp.getAppContext();
		String version = getDbVersion();
		return context.getString(R.string.db_version_fmt, context.getString(R.string.last_update), version);
	}

	/**
	 * Matches by id only for points of radarType 11; any other type returns false without a
	 * search.
	 */
	public boolean isMyAlert(Alert poi) {
		if (poi != null && poi.radarType == 11) {
			for (Alert mine : myAlerts) {
				if (mine.id == poi.id) return true;
			}
		}
		return false;
	}

	/**
	 * Places one point per known speed for types with a limit and one speed-0 point otherwise,
	 * stepping north from the start coordinates. degree_by_meters is 2000 divided by the meters to
	 * a point one degree further in latitude and longitude, e.g. 157000 m gives about 0.0127
	 * degrees per step.
	 */
	String buildTestData() {
		float[] results = new float[2];
		Location.distanceBetween(AppUtils.startLatitude, AppUtils.startLongitude, AppUtils.startLatitude + 1.0, AppUtils.startLongitude + 1.0, results);
		double degree_by_meters = 2000.0f / results[0];
		double lat = AppUtils.startLatitude + degree_by_meters;
		double lon = AppUtils.startLongitude;

		Object speeds[] = speedToDistance.keySet().toArray();
		// Sorting makes each type's points ascend in speed.
		Arrays.sort(speeds);

		StringBuilder testText = new StringBuilder();
		int poiCount = 0;
		for (RadarEntry radar : RADARS) {
			if (radar.hasLimit) {
				for (Object speed : speeds) {
					testText.append(String.format(Locale.ENGLISH, "\n%.6f;%.6f;%s;%d;Address test %d", lat, lon, radar.typeName, (Integer) speed, ++poiCount));
					lat += degree_by_meters;
				}
			} else {
				testText.append(String.format(Locale.ENGLISH, "\n%.6f;%.6f;%s;%d;Address test %d", lat, lon, radar.typeName, 0, ++poiCount));
				lat += degree_by_meters;
			}
		}

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// The header is inserted last because it needs the final point count.
		testText.insert(0, String.format(Locale.ENGLISH, "%S;1;%s;%d", AppUtils.country, sdf.format(new Date()), poiCount));
		return testText.toString();
	}

	/**
	 * GPS is paused for the whole load. With a country set, a failed read triggers, when forced, a
	 * recopy of bundled assets and one more read; loaded becomes true and DatabaseLoadedMessage is
	 * sent even if that second read fails. Without a country nothing loads and loaded stays false.
	 */
	public void loadDatabase(boolean force) {
		if (GPSTracker.instance != null) {
			GPSTracker.instance.pauseGps(true);
		}

		loaded = false;
		if (AppUtils.country != null) {
			if (!readDatabaseFile() && force) {
				copyAllAssets(true);
				readDatabaseFile();
			}
			loaded = true;
			Logger.logVerbose("EVENT", "DatabaseLoadedMessage");
			Diagnostics.DebugLog.logDebug("DB", "Database loaded (" + country + ")");
			LocalBroadcastManager.getInstance(RadarApp.getAppContext()).sendBroadcast(new Intent("DatabaseLoadedMessage"));
		}

		if (GPSTracker.instance != null) {
			GPSTracker.instance.resumeGps();
		}
	}

	/**
	 * Keeps only allowed alert types, in input order; null just clears the list.
	 */
	public void setMyAlerts(ArrayList<Alert> alerts) {
		myAlerts.clear();
		if (alerts != null) {
			for (Alert mine : alerts) {
				for (int type : ALLOWED_CATEGORIES) {
					if (mine.alertType == type) {
						myAlerts.add(mine);
						break;
					}
				}
			}
		}
	}

	/**
	 * Only alert types listed in ALLOWED_CATEGORIES are kept. The combined list is then rebuilt,
	 * which setMyAlerts does not do.
	 */
	public void setSecondaryPois(ArrayList<Alert> alerts) {
		secondaryPois.clear();
		if (alerts != null) {
			for (Alert poi : alerts) {
				for (int type : ALLOWED_CATEGORIES) {
					if (poi.alertType == type) {
						secondaryPois.add(poi);
						break;
					}
				}
			}
		}
		rebuildPois();
	}

	/**
	 * Scans every loaded point, skips those disabled in settings and keeps those within radiusInM
	 * meters of the user, e.g. a point 9500 m away stays with a radius of 10000; rebuildPois then
	 * appends secondary points without a distance check.
	 */
	public void filterByRadius(Location userLocation, float radiusInM) {
		AppSettings settings = AppSettings.getInstance();
		radiusPois.clear();

		Logger.logVerbose("+++ FILTER POIS", "Radio 10km");
		for (int i = 0; i < pois.size(); i++) {
			Alert poi = pois.get(i);
			if (!settings.isAlertEnabled(poi)) {
				continue;
			}
			double distance = userLocation.distanceTo(poi.location);
			if (distance <= radiusInM) {
				radiusPois.add(poi);
			}
		}
		rebuildPois();
		Logger.logVerbose("DB", "NUM POIS RADIAL:= " + filteredPois.size());
	}

	/**
	 * Index 0 means automatic: the type's own distanceWarning, else the speed table, else 0. Other
	 * indexes read initialAlertDistances. The result is divided by the subunit factor, for example 500 with
	 * a factor of 2.0 gives 250.
	 */
	public int getAlertDistance(Alert poi) {
		int initAlertDistIndex = AppSettings.getInstance().initialAlertDistance;
        int initialAlertDist;
        if (initAlertDistIndex == 0) {
			if (poi.getRadarType().distanceWarning != 0) {
				initialAlertDist = poi.getRadarType().distanceWarning;
			} else {
				// The lookup is exact: a speed not in the table gives 0.
				Integer x = speedToDistance.get(poi.speed);
				initialAlertDist = x != null ? x : 0;
			}
		} else {
            initialAlertDist = AppSettings.initialAlertDistances[initAlertDistIndex];
		}
		return (int) (initialAlertDist / getSubunitDistanceFactor());
	}

	/**
	 * Below one main unit it switches to whole subunits: with factors 0.001 and 1, 850 m gives
	 * 0.85 and prints 850 subunits, while 1500 m prints 1.5 main units.
	 */
	public String formatDistance(double distMeters) {
		String format = "%.1f %s";
		double d = unitDistanceFactor * distMeters;
		if (d < 1) {
			// en dos unidades (milla y yard,... km y m)
			int d2 = (int) Math.round(distMeters * getSubunitDistanceFactor());
			return StringUtils.format("%d %s", d2, getSubunitDistanceUnit());
		}
		return StringUtils.format(format, d, getDistanceUnit());
	}

	public String formatSpeed(float speed) {
		return formatSpeedRounded(speed, false);
	}

	public String formatSpeedRounded(float speed, boolean integer) {
		return formatSpeedWithUnit(speed, integer, getSpeedUnit());
	}

	/**
	 * Converts first, then rounds to a whole number or one decimal, e.g. 27.8 with factor 3.6
	 * gives 100.1, or 100 when integer is set.
	 */
	public String formatSpeedWithUnit(float speed, boolean integer, String unit) {
		speed = convertSpeed(speed);
		if (integer) {
			return StringUtils.format("%d %s", Math.round(speed), unit);
		}
		return StringUtils.format("%.1f %s", speed, unit);
	}

	public String getSubunitDistanceUnit() {
		return subunitDistance;
	}

	public double getSubunitDistanceFactor() {
		return subunitDistanceFactor;
	}

	public String getDistanceUnit() {
		return unitDistance;
	}

	public double getUnitSpeedFactor() {
		return unitSpeedFactor;
	}

	public String getSpeedUnit() {
		return unitSpeed;
	}

	/**
	 * Zero and negative speeds return 0 instead of being scaled.
	 */
	public float convertSpeed(float speed) {
		if (speed > 0) {
			return unitSpeedFactor * speed;
		}
		return 0;
	}

	public ArrayList<Alert> getMyAlerts() {
		return myAlerts;
	}
}
