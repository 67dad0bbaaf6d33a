/*
 * Singleton holding three fixed arrays of animation paths: home-out, home-in and head tracks. The
 * getters return the shared arrays themselves, so a caller's writes change them for every caller.
 */
package app.animation;

public final class AnimationPaths {
    public static final AnimationPaths INSTANCE = new AnimationPaths();
    private static final String[] OUT_PATHS = {"home_out/homeout_happy", "home_out/homeout_sad", "home_out/home_out"};
    private static final String[] IN_PATHS = {"home_in/scene", "home_in/direct", "home_in", "home_in/scene_pig2"};
    private static final String[] TRACK_PATHS = {"tracks/head1/right_profil", "tracks/head1/34", "tracks/head1/34_to_anfas", "tracks/head1/anfas_to_flip34"};

    private AnimationPaths() {
    }

    public final String[] getOutPaths() {
        return OUT_PATHS;
    }

    public final String[] getInPaths() {
        return IN_PATHS;
    }

    public final String[] getTrackPaths() {
        return TRACK_PATHS;
    }

    /**
     * The home-out animations: happy, sad and plain, in that order.
     */
    public static String[] homeOutAnimations() {
        // Returns the same array as getOutPaths, reachable without the instance.
        return OUT_PATHS;
    }
}
