package lib.core.util;

public final class GeoLookup {

    private GeoLookup() {
    }

    /**
     * Gets the country found for a place: its ISO code, or null when none was found.
     */
    public interface Callback {
        void onCountryFound(String countryCode);
    }
}
