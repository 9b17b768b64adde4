/*
 * Keeps one lazily built Room database of places per process, reached through getInstance, and its
 * placeDao serves every place query. When the database file is first created, a Room callback
 * reads the raw places JSON with Gson and writes each entry as a row of the Place table. The two
 * country bounds are turned into text through LatLngConverter on the way in. Main-thread queries
 * are allowed, so callers may query from the UI thread.
 */
package net.garritec.geoquiz.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.gson.Gson;

import net.garritec.geoquiz.R;

import java.io.InputStreamReader;

/**
 * The place database, built once and filled from raw/places.json when it is created. Queries run
 * on the calling thread, because the game screens ask for places synchronously.
 */
@Database(entities = {Place.class}, version = 1, exportSchema = false)
@TypeConverters({LatLngConverter.class})
public abstract class PlaceDatabase extends RoomDatabase {

    // Shared by every caller; assigned once under the class lock in getInstance and never cleared.
    private static PlaceDatabase instance;

    public abstract PlaceDao placeDao();

    public static synchronized PlaceDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context outlives any activity, so the singleton keeps no reference
            // to a screen passed in as the context.
            final Context appContext = context.getApplicationContext();
            instance = Room.databaseBuilder(appContext, PlaceDatabase.class, "places.db")
                    .allowMainThreadQueries()
                    .addCallback(new Callback() {
                        @Override
                        public void onCreate(@NonNull SupportSQLiteDatabase db) {
                            // onCreate runs only when the database file is created, not on later
                            // opens, so the JSON is imported once for each new file.
                            Place[] places = new Gson().fromJson(new InputStreamReader(
                                    appContext.getResources().openRawResource(R.raw.places)), Place[].class);
                            for (Place place : places) {
                                ContentValues values = new ContentValues();
                                values.put("placeId", place.getPlaceId());
                                values.put("placeName", place.getPlaceName());
                                values.put("countryCode", place.getCountryCode());
                                values.put("placeType", place.getPlaceType());
                                values.put("lat", place.getLat());
                                values.put("lng", place.getLng());
                                values.put("admin1", place.getAdmin1());
                                values.put("admin2", place.getAdmin2());
                                values.put("admin3", place.getAdmin3());
                                values.put("rank", place.getRank());
                                values.put("geonameId", place.getGeonameId());
                                values.put("worldcity", place.getWorldcity());
                                values.put("countrySW", LatLngConverter.fromLatLng(place.getCountrySW()));
                                values.put("countryNE", LatLngConverter.fromLatLng(place.getCountryNE()));
                                // These raw inserts bypass Room's type converters, which is why
                                // the bounds are converted by hand above. CONFLICT_REPLACE means a
                                // row whose key clashes with an existing row replaces it instead
                                // of aborting the import.
                                db.insert("Place", SQLiteDatabase.CONFLICT_REPLACE, values);
                            }
                        }
                    })
                    .build();
        }
        return instance;
    }
}
