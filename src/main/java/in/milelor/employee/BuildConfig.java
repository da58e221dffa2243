package in.milelor.employee;

public final class BuildConfig {
    public static final String APPLICATION_ID = "in.milelor.employee";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "website";
    public static final boolean DEBUG = false;
    public static final boolean PLAY_DISTRIBUTION = false;
    public static final int VERSION_CODE = 57;
    public static final String VERSION_NAME = "1.6.38";
}
