/*
 * Turns web apps into launcher shortcuts: it pins a single app through the compat API or publishes
 * up to three dynamic shortcuts. Each shortcut uses the app id as its id, a launch intent for that
 * id, the app's display name and its cached favicon, or the default icon when none is stored.
 */
package app.icons;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;

import app.util.BundleFiles;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import app.webapp.WebApp;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N_MR1)
public class ShortcutPublisher {
    public Context context;

    public ShortcutPublisher(Context ctx) {
        context = ctx;
    }

    public void pinShortcut(WebApp webApp) {
        Intent launchIntent = BundleFiles.createLaunchIntent(this.context, webApp.id);
        // The decimal app id serves as the shortcut id, so the pinned and dynamic shortcuts for
        // one app share an id.
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(this.context, Long.toString(webApp.id))
                .setIcon(IconCompat.createWithBitmap(new FaviconCache(context, null).loadIcon(webApp.id)))
                .setShortLabel(webApp.getDisplayName())
                .setIntent(launchIntent)
                .build();
        // The null callback means no result is reported when the user accepts or declines the pin.
        ShortcutManagerCompat.requestPinShortcut(this.context, info, null);
    }

    public void publishShortcuts(List<WebApp> items) {
        // Only the first three apps in list order are used; with five items, indexes 0 to 2 are
        // published.
        int size = Math.min(items.size(), 3);
        // Requires API 25 or higher. An empty list does nothing, which leaves any existing dynamic
        // shortcuts in place.
        if (size > 0 && Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            List<ShortcutInfo> shortcuts = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                WebApp item = items.get(i);
                Icon icon = new FaviconCache(context, null).createIcon(item.id);
                Intent launchIntent = BundleFiles.createLaunchIntent(context, item.id);
                shortcuts.add(new ShortcutInfo.Builder(context, Long.toString(item.id))
                        .setShortLabel(item.getDisplayName()).setIcon(icon).setIntent(launchIntent).build());
            }
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            // setDynamicShortcuts replaces the whole set, so apps not in this call lose their
            // dynamic shortcut.
            manager.setDynamicShortcuts(shortcuts);
        }
    }
}
