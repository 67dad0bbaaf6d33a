/*
 * Runs one-time upgrades keyed on the previously installed version code. Some steps take effect
 * while addTasks runs, and others are added as tasks to the given composite task. Most steps also
 * check a stored boolean marker and set it when done, so they do not repeat. CommonMigrationTask
 * is added on every call, and the legacy import and storage migration are added last, only when
 * their conditions hold.
 */
package app.migration;

import store.Edition;
import store.StoreConfig;

import android.content.Context;
import android.os.Build;

import app.notification.NotificationOptions;

import core.AppContext;
import platform.AppLog;

import threading.ThreadTarget;

import rs.core.task.CompositeTask;
import rs.core.task.RunnableTask;

import storage.LandscapeStorageMigrationTask;

import yo.core.options.AppOptions;
import yo.core.options.OptionsStorage;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.storage.YoStorage;

public class MigrationController {
    private Context context;

    public MigrationController() {
        // The application context is captured once here and used later by the background task that
        // deletes the weather database files.
        this.context = AppContext.INSTANCE.getInstance().getContext();
    }

    // Clears the stored transform of both orientations of each given landscape.
    private static void resetOrientationTransforms(String[] ids) {
        for (String id : ids) {
            LandscapeInfo info = LandscapeInfoCollection.get(id);
            info.getOrientationInfo(1).transform = null;
            info.getOrientationInfo(2).transform = null;
            // apply runs once per landscape, after both orientation transforms are cleared.
            info.apply();
        }
    }

    public void addTasks(CompositeTask parent) {
        // Copies the legacy interval into the current setting only when the current one is 0 and
        // the legacy one is positive, so an interval that was already chosen is kept.
        if (AppOptions.INSTANCE.getPreviousVersionCode() < 844) {
            long interval = OptionsStorage.getInterval();
            if (interval == 0 && OptionsStorage.getLegacyInterval() > 0) {
                OptionsStorage.setInterval(OptionsStorage.getLegacyInterval());
            }
        }

        if (AppOptions.INSTANCE.getPreviousVersionCode() < 1335) {
            // The defaults-applied flag guards this block, so experimental and beta options are
            // switched off once only.
            if (!AppOptions.isDefaultsApplied()) {
                AppOptions.setDefaultsApplied(true);
                AppOptions.setExperimentalEnabled(false);
                AppOptions.setBetaEnabled(false);
            }
        }

        // Only the unlimited edition on Android below API 29 gets the reference rename; that task
        // writes its own marker when it finishes.
        if (StoreConfig.INSTANCE.getEdition() == Edition.UNLIMITED && Build.VERSION.SDK_INT < 29) {
                if (AppOptions.INSTANCE.getPreviousVersionCode() < 694) {
                    if (!OptionsStorage.getBoolean("unlimited_landscape_references_migrated", false)) {
                        parent.add(new UnlimitedLandscapeReferencesRenameTask());
                    }
                }
        }

        if (AppOptions.INSTANCE.getPreviousVersionCode() < 655) {
            if (!OptionsStorage.getBoolean("weather_database_droped", false)) {
                // The three database files are deleted on a background thread, and the marker is
                // written there afterwards whatever the delete results were.
                parent.add(new RunnableTask(ThreadTarget.BACKGROUND) {

                    @Override
                    public void doRun() {
                        Context context = MigrationController.this.context;
                        context.getDatabasePath("weather.db").delete();
                        context.getDatabasePath("weather.db-shm").delete();
                        context.getDatabasePath("weather.db-wal").delete();
                        OptionsStorage.putBoolean("weather_database_droped", true);
                    }
                });
            }
        }

        if (AppOptions.INSTANCE.getPreviousVersionCode() < 1006) {
            if (!OptionsStorage.getBoolean("upgraded_to_2_27_7", false)) {
                AppOptions.INSTANCE.setPromoShown(false);
                AppOptions.setLandscapeTimestamp("photoLandscape", 0);
                OptionsStorage.putBoolean("upgraded_to_2_27_7", true);
            }
        }

        // This check uses <=, so version 1045 itself is included, unlike the strict checks
        // elsewhere.
        if (AppOptions.INSTANCE.getPreviousVersionCode() <= 1045) {
            if (!OptionsStorage.getBoolean("upgraded_to_2_29_16", false)) {
                AppLog.logTagged("MigrationController", "upgraded_to_2_29_16");
                LandscapeInfo li = LandscapeInfoCollection.getOrNull("com.yowindow.ocean");
                li.setTrialDaysCounter(7);
                li.setTrialTimestamp(System.currentTimeMillis());
                li.setRewardedTrial(false);
                li.apply();

                // The marker is written only in this background task, after the showcase records
                // are deleted, while the trial reset above takes effect at once.
                parent.add(new RunnableTask(ThreadTarget.BACKGROUND) {
                    @Override
                    public void doRun() {
                        YoModel.INSTANCE.getShowcaseRepo().deleteShowcaseRecords();

                        OptionsStorage.putBoolean("upgraded_to_2_29_16", true);
                    }
                });
            }
        }

        if (AppOptions.INSTANCE.getPreviousVersionCode() < 1799) {
            if (!OptionsStorage.getBoolean("upgraded_to_2_45_24", false)) {
                resetOrientationTransforms(new String[]{"com.yowindow.town", "com.yowindow.seaside",
                        "com.yowindow.station", "com.yowindow.americana", "com.yowindow.airport"});
                OptionsStorage.putBoolean("upgraded_to_2_45_24", true);
            }
        }

        if (AppOptions.INSTANCE.getPreviousVersionCode() < 1833) {
            if (!OptionsStorage.getBoolean("upgraded_to_2_46_8", false)) {
                resetOrientationTransforms(new String[]{"com.yowindow.valley", "com.yowindow.oriental"});
                OptionsStorage.putBoolean("upgraded_to_2_46_8", true);
            }
        }

        // Restricted store builds below 2214 get rain and temperature-leap notifications switched
        // off once.
        if (StoreConfig.isRestricted() && AppOptions.INSTANCE.getPreviousVersionCode() < 2214) {
            if (!OptionsStorage.getBoolean("upgraded_to_2_57_5", false)) {
                NotificationOptions.INSTANCE.getRainOption().setEnabled(false);
                NotificationOptions.INSTANCE.getTemperatureLeapOption().setEnabled(false);
                OptionsStorage.putBoolean("upgraded_to_2_57_5", true);
            }
        }

        // Added on every call, with no version or marker check.
        parent.add(new CommonMigrationTask());

        // Legacy import needs both an old enough previous version and the import-done flag still
        // unset.
        if (AppOptions.INSTANCE.getPreviousVersionCode() < 904 && !OptionsStorage.isLegacyImportDone()) {
            parent.add(new LegacyImportTask());
        }

        // Storage migration is added last, and only when it is needed and landscape storage access
        // is initialized.
        if (LandscapeStorageMigrationTask.isNeeded() && YoStorage.getLandscapeStorageAccess().isInitialized()) {
            parent.add(new LandscapeStorageMigrationTask());
        }
    }
}
