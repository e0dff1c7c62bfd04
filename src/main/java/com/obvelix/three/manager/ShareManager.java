/*
 * Holds an activity and a ShareCallback for sharing. isAvailable lists all installed packages and
 * checks whether the package named by fb_name is among them. On Android 11 and later, that list
 * only includes packages visible to this app. hasPublishPermission always returns false.
 */
package com.obvelix.three.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obvelix.three.callback.ShareCallback;

import java.util.ArrayList;
import java.util.List;

public class ShareManager{
    private static final String fb_name="com.facebook.katana";

    private Activity activity;
    private ShareCallback callback;

    public ShareManager(Activity activity,ShareCallback callback){
        this.activity=activity;
        this.callback=callback;
    }

    private boolean isAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {

                String packageName = packageInfos.get(i).packageName;
                packageNames.add(packageName);
            }
        }
        // A null package list leaves the name list empty, so the result is false.
        return packageNames.contains(fb_name);
    }

    private boolean hasPublishPermission() {
        return false;
    }
}
