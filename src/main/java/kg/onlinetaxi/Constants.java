package kg.onlinetaxi;

import com.google.android.gms.maps.model.LatLng;

public class Constants {
    public static final String[] CITIES = new String[]{"Такси"};
    public static final LatLng[] citiesLocations = new LatLng[]{
            new LatLng(40.509721, 72.812317)
    };
    public static final LatLng OFFICE_LAT_LNG = new LatLng(40.509721, 72.812317);
    public static final int ON_PLACEABLE_DISTANCE_LIMIT = 350;
    /**
     * Tariff's default prices: initial, per km and per waiting minute.
     */
    public static final int INITIAL_PRICE = 25;
    public static final int FOR_KM = 11;
    public static final int WAIT_PRICE = 2;
    public static final int BOARD_INITIAL_PRICE = 25;
    public static final int FREE_WAITING_MINUTES = 5;
    public static final int BOARD_FOR_KM = 11;
    public static final boolean PROVERKA = BuildConfig.DEBUG;
    public static String encodedValue1 = "6148523063446f764c7a45324e7934784e7a49754e5467754d6a49344c773d3d";
    public static final String encodedValue2 = "6148523063446f764c7a45334f4334324d6934794d6934784d7a6776";
    public static final int DEFAULT_2GIS = 0;
    /**
     * The same in debug and release builds; the field is not final and can be reassigned at run
     * time.
     */
    public static boolean SHOW_MAP_INSTEAD_REGISTRATION = true;
}
