package il.dorreren;

public final class BuildConfig {
    public static final String APPLICATION_ID = "il.nogpsnavigator";
    public static final String VERSION_NAME = "1.1.14";
    public static final boolean CLOSED_TESTING = false;
    public static final int VERSION_CODE = 27;
    public static final String UPDATE_MANIFEST_URL = "https://updates.example/update.json";
    public static final String MAPKIT_API_KEY = "YOUR_MAPKIT_API_KEY";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
