/*
 * Room queries that fetch one Place by geoname id, or one random Place of a given type and exact
 * rank, optionally excluding a list of country codes.
 */
package net.garritec.geoquiz.database;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface PlaceDao {

    @Query("Select * from Place where geonameId = :name")
    Place getPlaceByGeonameId(int name);

    @Query("Select * from Place where placeType=:type and rank = :max order by RANDOM() limit 1")
    Place getRandomPlace(int type, int max);

    @Query("Select * from Place where placeType=:type and rank = :max and countryCode NOT IN (:exclude) order by RANDOM() limit 1")
    Place getRandomPlace(int type, int max, String[] exclude);
}
