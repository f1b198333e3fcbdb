/*
 * Reads road-camera records from a SQLite file in the app data directory. Each public method opens
 * its own connection, runs one query and closes the connection in a finally block. getStates lists
 * the distinct states sorted with the locale collator, and getRoadsForState lists the distinct
 * roads of one state. queryCameras builds RoadCamera objects filtered by an optional state and
 * road, and getAllCameras calls it with no filters. Text values go into the SQL with single quotes
 * doubled by escapeSql. If the file cannot be opened, each method returns an empty list.
 */
package com.bridemex.radarbot.cameras;

import com.bridemex.radarbot.AppUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lib.core.sqlite.SqliteCursor;
import lib.core.sqlite.SqliteDb;

public class CameraDatabase {


    public static ArrayList<String> getStates() {
        ArrayList<String> states = new ArrayList<>();

        SqliteDb sqlite = new SqliteDb();
        // When open fails the list stays empty, and the empty list is still sorted and returned.
        if (sqlite.open(getDatabasePath()))
        {
            try
            {
                // GROUP BY gives one row per distinct state, and the order SQLite returns is not
                // relied on because the list is sorted below.
                String sql = "SELECT State FROM Cameras GROUP BY State";

                SqliteCursor cur = sqlite.query(sql);
                if (cur != null)
                {
                    while (cur.moveToNext())
                    {
                        String state = cur.getString(0);
                        states.add(state);
                    }
                    cur.close();
                }
            }
            finally
            {
                sqlite.close();
            }
        }

        // The collator for the default locale compares by language rules, so accented names sort
        // where a reader expects rather than by raw char codes.
        Collator c = Collator.getInstance();
        Collections.sort(states, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return c.compare(lhs, rhs);
            }
        });

        return states;
    }

    public static ArrayList<String> getRoadsForState(String selectedState) {

        ArrayList<String> roads = new ArrayList<>();

        SqliteDb sqlite = new SqliteDb();
        if (sqlite.open(getDatabasePath()))
        {
            try
            {
                // A state such as O'Higgins becomes State=='O''Higgins'; the roads come back in
                // SQLite's order and are not sorted.
                String sql = String.format("SELECT Road FROM Cameras WHERE State=='%s' GROUP BY Road", escapeSql(selectedState));
                SqliteCursor cur = sqlite.query(sql);
                if (cur != null)
                {
                    while (cur.moveToNext())
                    {
                        String road = cur.getString(0);
                        roads.add(road);
                    }
                    cur.close();
                }
            }
            finally
            {
                sqlite.close();
            }
        }

        return roads;
    }

    public static List<RoadCamera> getAllCameras() {
        return queryCameras(null, null);
    }

    /**
     * A null state or road drops that condition, and both null gives no WHERE; for example state
     * "Jalisco" with road null yields "... WHERE State=='Jalisco'".
     */
    public static List<RoadCamera> queryCameras(String state, String road) {

        ArrayList<RoadCamera> items = new ArrayList<>();

        SqliteDb sqlite = new SqliteDb();
        if (sqlite.open(getDatabasePath()))
        {
            try
            {
                StringBuilder sql = new StringBuilder("SELECT State, Road, Name, URL, Lat, Lon FROM Cameras");
                if (state != null || road != null) {
                    sql.append(" WHERE ");
                    if (state != null) {
                        sql.append(String.format("State=='%s'", escapeSql(state)));
                    }
                    if (road != null) {
                        // AND is written only when both filters are present.
                        if (state != null) {
                            sql.append(" AND ");
                        }
                        sql.append(String.format("Road=='%s'", escapeSql(road)));
                    }
                }

                SqliteCursor cur = sqlite.query(sql.toString());
                if (cur != null)
                {
                    while (cur.moveToNext())
                    {
                        // Crear y llenar
                        RoadCamera item = new RoadCamera();
                        cur.getString(0);
                        // Columns are read by position, so they must match the SELECT order;
                        // bitmap is left null so load() fetches the image later.
                        item.road = cur.getString(1);
                        item.name = cur.getString(2);
                        item.url = cur.getString(3);
                        item.latitude = cur.getDouble(4);
                        item.longitude = cur.getDouble(5);
                        items.add(item);
                    }
                    cur.close();
                }
            }
            finally
            {
                sqlite.close();
            }
        }

        return items;
    }

    // Duplicamos las comillas simples para que el valor no rompa la consulta
    private static String escapeSql(String value) {
        // Doubling each single quote keeps it a literal character inside the quoted SQL value;
        // null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }


    private static String getDatabasePath() {
        // dataDir is concatenated directly, so it must already end with a path separator.
        return AppUtils.dataDir + "road_cameras_v2.db";
    }
}
