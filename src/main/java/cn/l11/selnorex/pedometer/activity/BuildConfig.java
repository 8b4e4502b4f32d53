package cn.l11.selnorex.pedometer.activity;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.l11.selnorex.pedometer.activity";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "myxkronoz";
    public static final int VERSION_CODE = 60;
    public static final String VERSION_NAME = "1.0.6(build16)";
}
