/*
 * Holds shared constants: Street View search radii, in-app product IDs, energy rates, view names,
 * preference keys and hint limits. ALL_SKU lists the fixed product IDs, while the challenge-season
 * prefix is completed with a group id where it is used.
 */
package net.garritec.geoquiz.helper;

public class Constants {
    public static String TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String LICENCE_KEY = "YOUR_LICENCE_KEY";
    public static final String INVALID_USER = "<Unknown User>";
    public static final String INTERSTITIAL = "interstitial";
    public static final String AD = "AD";
    public static final int GOOGLE_STREETVIEW_RADIUS_CITY = 500;
    public static final int GOOGLE_STREETVIEW_RADIUS_TOWN = 750;
    public static final int GOOGLE_STREETVIEW_RADIUS_VILLAGE = 1000;
    public static final int GOOGLE_STREETVIEW_RADIUS_COUNTRYSIDE = 20000;
    /**
     * The default search radius is the village value, 1000.
     */
    public static final int GOOGLE_STREETVIEW_RADIUS_DEFAULT = GOOGLE_STREETVIEW_RADIUS_VILLAGE;
    public static final int GOOGLE_STREETVIEW_RANDOMIZE_RADIUS_DEFAULT = 100;
    /**
     * Randomize radii are derived from the search radii in int arithmetic: city 500*2 = 1000, town
     * 750*2/3 = 500, village 1000*1/4 = 250. Multiplication runs before division, so these come
     * out exact; other radii could lose a remainder to truncation.
     */
    public static final int GOOGLE_STREETVIEW_RANDOMIZE_RADIUS_CITY = GOOGLE_STREETVIEW_RADIUS_CITY * 2;
    public static final int GOOGLE_STREETVIEW_RANDOMIZE_RADIUS_TOWN = GOOGLE_STREETVIEW_RADIUS_TOWN * 2 / 3;
    public static final int GOOGLE_STREETVIEW_RANDOMIZE_RADIUS_VILLAGE = GOOGLE_STREETVIEW_RADIUS_VILLAGE * 1 / 4;

    public static final String PRO_1_WEEK_SKU = "pro_upgrade_1_week";
    public static final String PRO_1_MONTH_SKU = "pro_upgrade_1_month";
    public static final String PRO_LIFETIME_SKU = "pro_upgrade_1_lifetime";
    public static final String ENERGY_100_SKU = "energy_100";
    public static final String ENERGY_250_SKU = "energy_250";
    public static final String ENERGY_500_SKU = "energy_500";
    public static final String CHALLENGE_ALL_SEASONS_SKU = "challenge_all_seasons";
    public static final String CHALLENGE_SEASON_2_SKU = "challenge_season_2";
    public static final String CHALLENGE_SEASON_3_SKU = "challenge_season_3";
    public static final String CHALLENGE_SEASON_4_SKU = "challenge_season_4";
    /**
     * Prefix only; appending a group id such as 2 yields challenge_season_2, matching
     * CHALLENGE_SEASON_2_SKU.
     */
    public static final String CHALLENGE_SEASON_N_SKU = "challenge_season_";

    /**
     * Lists the ten fixed product IDs; the season prefix is not a product and is left out.
     */
    public static final String[] ALL_SKU = new String[] {
            PRO_1_WEEK_SKU,
            PRO_1_MONTH_SKU,
            PRO_LIFETIME_SKU,
            ENERGY_100_SKU,
            ENERGY_250_SKU,
            ENERGY_500_SKU,
            CHALLENGE_ALL_SEASONS_SKU,
            CHALLENGE_SEASON_2_SKU,
            CHALLENGE_SEASON_3_SKU,
            CHALLENGE_SEASON_4_SKU
    };
    public static final int VIEW_FULL_PROFILE_GAME_LIMIT = 50000;
    public static final float ENERGY_GENERATION_PER_AD = 6;
    public static final float ENERGY_PER_GAME = 10;
    /**
     * Rates are energy per 10000 points of score: at 0.5, a 25000-point game gives 1.25.
     */
    public static final float ENERGY_GENERATION_PER_10K_STREETVIEW = 1;
    public static final float ENERGY_GENERATION_PER_10K_MAPILLARY = 0.5F;
    public static final float ENERGY_GENERATION_PER_10K_ABC = 0.25F;
    public static final String VIEW_STREETVIEW = "StreetView";
    public static final String VIEW_MAPILLARY = "MapillaryView";
    public static final String VIEW_GAMELIMIT = "GameLimit";
    public static final String SHARED_PREF_STREETVIEW_INSTANCE_CREATION_AMOUNT = "streetview_instance_creation_amount";
    public static final String SHARED_PREF_STREETVIEW_INSTANCE_CREATION_DATE = "streetview_instance_creation_date";
    public static final boolean STREETVIEW_DISPLAY_DEBUG = true;
    public static final int MAX_POLYGON_MATCH = 300;
    public static final int HINT_MAX_AMOUNT_PER_ROUND = 5;
    public static final int HINT_RADIUS_STD_M = 2500000;
    public static final int HINT_RADIUS_FILTERED_M = 1000000;
    public static final int HINT_RADIUS_SECURITY_KM = 250;
    public static final int MAPILLARY_MIN_QUALITY_SCORE = 4;

}
