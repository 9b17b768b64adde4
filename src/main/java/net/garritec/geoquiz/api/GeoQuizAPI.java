/*
 * Declares the Retrofit calls to the game server: fetching random panoramas, locations and
 * multiplayer games; reporting game starts, results and problem panoramas; looking up players and
 * rankings; and posting feedback. Every call except getRandomLocation carries an Authorization
 * header supplied by the caller. Reads use GET with query or path values. Writes POST either
 * form-encoded fields or, for game results, a JSON body.
 */
package net.garritec.geoquiz.api;

import java.util.List;

import net.garritec.geoquiz.model.GameResult;
import net.garritec.geoquiz.model.Location;
import net.garritec.geoquiz.model.MapillaryPanorama;
import net.garritec.geoquiz.model.MultiplayerGame;
import net.garritec.geoquiz.model.PlayerInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GeoQuizAPI {

    @GET("en/panos/random_mapillary_v4.json")
    Call<MapillaryPanorama> randomMapillaryV4(@Header("Authorization") String token,
                                              @Query("locationType") int locationType,
                                              @Query("locationFilter") int locationFilter,
                                              @Query("round") int round);

    @GET("en/locations/random.json")
    Call<Location> getRandomLocation();

    @GET("en/games/random_multiplayer_v2.json")
    Call<MultiplayerGame> randomMultiplayerGame(@Header("Authorization") String token,
                                                @Query("quality") int quality,
                                                @Query("playerId") String playerId);

    /**
     * Each Field becomes one form-encoded pair in the POST body, and Retrofit requires at least
     * one Field on a FormUrlEncoded method.
     */
    @FormUrlEncoded
    @POST("en/games/report_start.json")
    Call<String> reportGameStart(
            @Header("Authorization") String token,
            @Field("playerId") String playerId,
            @Field("playerName") String playerName,
            @Field("androidId") String androidId,
            @Field("appVersion") String appVersion,
            @Field("isProVersion") boolean isProVersion,
            @Field("quality") int quality,
            @Field("lastCreation") String lastCreation,
            @Field("amount") int amount);

    /**
     * The explicit Content-Type sends the GameResult body as UTF-8 JSON, and its serialisation
     * depends on the converter configured on the Retrofit instance. isProVersion goes here as an
     * int query value, but as a boolean form field in reportGameStart.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("en/games/report.json")
    Call<String> reportGameResult(@Header("Authorization") String token,
                                  @Body GameResult result,
                                  @Query("isProVersion") int isProVersion,
                                  @Query("gamesPlayedInInstance") int gamesPlayedInInstance);

    @FormUrlEncoded
    @POST("en/panos/report.json")
    Call<String> reportPano(@Header("Authorization") String token,
                            @Field("sequenceId") String sequenceId,
                            @Field("panoId") String panoId,
                            @Field("userId") String userId,
                            @Field("reason") String reason);

    /**
     * The two player lookups use different paths: players2 is keyed by id and players is keyed by
     * name. Retrofit URL-encodes Path values by default.
     */
    @GET("en/players2/{player_id}.json")
    Call<PlayerInfo> getPlayerInfoById(@Header("Authorization") String token,
                                       @Path("player_id") String player_id);

    @GET("en/players/{player_name}.json")
    Call<PlayerInfo> getPlayerInfo(@Header("Authorization") String token,
                                   @Path("player_name") String player_name);

    @GET("en/players/ranking.json")
    Call<List<PlayerInfo>>  getMultiplayerRanking(@Header("Authorization") String token,
                                                  @Query("player_id") String player_id);


    /**
     * Mixes one query parameter, user_id, with form fields for the rest of the feedback.
     */
    @FormUrlEncoded
    @POST("en/feedback/post.json")
    Call<String> postFeedback(@Header("Authorization") String token,
                              @Query("user_id") String user_id,
                              @Field("date") String date,
                              @Field("feedback") String feedback,
                              @Field("android_id") String deviceId);
}
