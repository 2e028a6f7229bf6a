package pt.allelio.receitas;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pt.allelio.receitas";
  public static final String BUILD_TYPE = "release";
  public static final String SERVER = "https://server.example/api";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "0.1.47";
}
