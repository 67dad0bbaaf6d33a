/*
 * Rewrites stored local landscape path ids from the "/YoWindow/" folder to "/YoWindowWeather/",
 * first for every cached location and then for the geolocation info, saving only the ones that
 * change. All the work runs synchronously in doStart, which finishes the task itself. Finishing
 * writes the marker that stops MigrationController from adding this task again.
 */
package app.migration;

import app.geolocation.GeoCodec;
import app.geolocation.LocationInfo;
import app.geolocation.LocationInfoCache;

import host.AppHost;

import java.util.Map;

import platform.AppLog;

import rs.core.task.Task;
import rs.core.task.TaskEvent;

import math.Equality;

import yo.core.options.OptionsStorage;
import yo.lib.mp.model.landscape.LandscapeInfo;

public class UnlimitedLandscapeReferencesRenameTask extends Task {

    /**
     * Replaces every occurrence, so "/s/YoWindow/x" becomes "/s/YoWindowWeather/x"; a path without
     * that folder comes back equal.
     */
    private String toWeatherPath(String path) {
        return path.replace("/YoWindow/", "/YoWindowWeather/");
    }

    @Override
    protected void doFinish(TaskEvent e) {
        OptionsStorage.putBoolean("unlimited_landscape_references_migrated", true);
    }

    @Override
    protected void doStart() {
        AppLog.log("UnlimitedLandscapeReferencesRenameTask.doStart()");
        Map<String, LocationInfo> cacheMap = LocationInfoCache.getInfos();
        for (Map.Entry<String, LocationInfo> entry : cacheMap.entrySet()) {
            LocationInfo info = entry.getValue();
            String id = info.getLandscape();
            if (id == null) continue;
            // Locations with no landscape or a non-local one are skipped.
            if (!LandscapeInfo.isLocal(id)) continue;

            String newId = toWeatherPath(id);
            // Comparing before and after skips ids that had no old folder, so only changed entries
            // are logged and saved.
            if (!Equality.INSTANCE.areEqual(id, newId)) {
                AppLog.log("Migration, location, id=" + info.getId() + ", " + id + " replaced with " + newId);
                info.setLandscape(newId);
                info.apply();
            }
        }

        GeoCodec codec = AppHost.INSTANCE.getModel().getGeoCodec();
        app.location.LocationInfo geoLocationInfo = codec.getGeoLocationInfo();
        if (geoLocationInfo != null) {
            String id = geoLocationInfo.getLandscape();
            if (id != null) {
                String newId = toWeatherPath(id);
                if (!Equality.INSTANCE.areEqual(id, newId)) {
                    AppLog.log("Migration, geoLocationInfo, " + id + " replaced with " + newId);
                    geoLocationInfo.setLandscape(newId);
                    geoLocationInfo.dispatchChanges();
                }
            }
        }
        // Cache listeners are notified and the codec is saved even when nothing changed.
        LocationInfoCache.notifyChange();
        codec.apply();
        finish();
    }
}
