/*
 * Declares a single Retrofit GET against an image search endpoint, filtering by nearness to a
 * point, a panorama flag, page size, radius and minimum quality score, and returning the raw
 * response as a string.
 */
package net.garritec.geoquiz.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MapillaryAPI {

    /**
     * OBSOLETE FUNCTION
     */
    @Deprecated
    @GET("v3/images")
    Call<String> getImageCloseTo(@Query("client_id") String clientId,
                                                   @Query("closeto") String closeTo,
                                                   @Query("pano") boolean pano,
                                                   @Query("per_page") int per_page,
                                                   @Query("radius") int radius,
                                                   @Query("min_quality_score") int min_quality_score);
}
