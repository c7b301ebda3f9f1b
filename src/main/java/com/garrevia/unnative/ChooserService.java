/*
 * Supplies direct-share targets to the system share sheet, one for each stored web app that has a
 * share URL. Each target points at the share activity and carries that app's id, so the share
 * activity can launch the app without asking. When the target activity is not the share activity,
 * or no app has a share URL, null is returned and no targets are offered.
 */
package com.garrevia.unnative;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import app.webapp.DatabaseHelper;
import app.webapp.WebApp;
import app.webapp.WebAppDao;
import app.icons.FaviconCache;
import app.icons.WebAppFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The service which feeds the share dialog
 */
@TargetApi(Build.VERSION_CODES.M)
public class ChooserService extends ChooserTargetService {
    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {
        List<ChooserTarget> chooserTargets = null;

        WebAppDao webAppDao = new WebAppDao(new DatabaseHelper(getApplicationContext()), new WebAppFactory(getApplicationContext()));

        List<WebApp> webApps = webAppDao.getWithShareUrl();
        if (targetActivityName.getClassName().endsWith("ShareActivity") && webApps.size() > 0) {
            chooserTargets = new ArrayList<>();
            for (WebApp webApp: webApps) {
                FaviconCache faviconCache = new FaviconCache(this, null);

                String title = webApp.getDisplayName();
                Icon icon = faviconCache.createIcon(webApp.id);

                Bundle extras = new Bundle();
                // ShareActivity reads this key with a default of -1 and takes its direct launch
                // path only for ids above zero.
                extras.putLong("share_webapp_id", webApp.id);

                chooserTargets.add(new ChooserTarget(title, icon, 1.0f, targetActivityName, extras));
            }
        }

        return chooserTargets;
    }
}
