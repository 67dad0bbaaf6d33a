/*
 * Singleton holding two home-out scene paths and one home-in path. The getters hand back the
 * shared arrays, so writes to them are seen by every caller.
 */
package app.scenes;

public final class HomeScenePaths {
    public static final HomeScenePaths INSTANCE = new HomeScenePaths();
    private static final String[] OUT_PATHS = {"home_out/default", "home_out/default2"};
    private static final String[] IN_PATHS = {"home_in/default"};

    private HomeScenePaths() {
    }

    public final String[] getOutPaths() {
        return OUT_PATHS;
    }

    public final String[] getInPaths() {
        return IN_PATHS;
    }
}
