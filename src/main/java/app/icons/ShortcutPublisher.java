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

import androidx.core.graphics.drawable.IconCompat;

import app.webapp.WebApp;

import java.util.ArrayList;
import java.util.List;

@TargetApi(25)
public class ShortcutPublisher {
    public Context context;

    public ShortcutPublisher(Context ctx) {
        context = ctx;
    }

    /**
     * The shortcut id is the app id as a string, so the same app always maps to the same shortcut.
     */
    public void pinShortcut(WebApp webApp) {
        b.g.e.b.a_2 builder;
        Intent launchIntent = BundleFiles.createLaunchIntent(this.context, webApp.id);
        builder = new b.g.e.b.a_2();
        builder.a = this.context;
        builder.b = Long.toString(webApp.id);
        builder.h = IconCompat.a(new FaviconCache(context, null).loadIcon(webApp.id));
        builder.e = webApp.getDisplayName();
        builder.c = new Intent[]{launchIntent};
        // A missing label or intent throws IllegalArgumentException before anything is requested.
        if (TextUtils.isEmpty(builder.e)) {
            throw new IllegalArgumentException("Shortcut must have a non-empty label");
        }
        Intent[] intentArr = builder.c;
        if (intentArr == null || intentArr.length == 0) {
            throw new IllegalArgumentException("Shortcut must have an intent");
        }
        Context ctx = this.context;
        // API 26+ asks ShortcutManager to pin, with no callback for the user's answer.
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.getSystemService(ShortcutManager.class).requestPinShortcut(builder.a(), null);
        } else {
            // Older launchers are only asked if a receiver may accept the install broadcast
            boolean pinSupported = false;
            if (Build.VERSION.SDK_INT >= 26) {
                pinSupported = ctx.getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
            } else if (b.g.e.a_2.a(ctx, "com.android.launcher.permission.INSTALL_SHORTCUT") == 0) {
                List<ResolveInfo> receivers =
                        ctx.getPackageManager().queryBroadcastReceivers(
                                new Intent("com.android.launcher.action.INSTALL_SHORTCUT"), 0);
                for (ResolveInfo info : receivers) {
                    String str = info.activityInfo.permission;
                    if (TextUtils.isEmpty(str)
                            || "com.android.launcher.permission.INSTALL_SHORTCUT".equals(str)) {
                        pinSupported = true;
                        break;
                    }
                }
            }
            if (pinSupported) {
                // Only the last launch intent goes into the broadcast.
                Intent shortcutIntent = new Intent(Build.VERSION.SDK_INT >= 26 ? "com.android.launcher.action" + ".INSTALL_SHORTCUT" : "com.android.launcher.action" + ".INSTALL_SHORTCUT").putExtra("android.intent.extra.shortcut.INTENT", builder.c[builder.c.length - 1]).putExtra("android.intent.extra.shortcut.NAME", builder.e.toString());
                if (builder.h != null) {
                    Drawable badgelessIcon = null;
                    // The badgeless icon is looked up only when builder.i is set; otherwise null
                    // is passed.
                    if (builder.i) {
                        PackageManager pm = builder.a.getPackageManager();
                        if (builder.d != null) {
                            try {
                                badgelessIcon = pm.getActivityIcon(builder.d);
                            } catch (PackageManager.NameNotFoundException ignored) {
                                // ignore
                            }
                        }
                        if (badgelessIcon == null) {
                            badgelessIcon = builder.a.getApplicationInfo().loadIcon(pm);
                        }
                    }
                    builder.h.a(shortcutIntent, badgelessIcon, builder.a);
                }
                ctx.sendBroadcast(shortcutIntent);
            }
        }
    }

    public void publishShortcuts(List<WebApp> items) {
        // Takes at most the first three apps in list order.
        int size = Math.min(items.size(), 3);
        // Runs only on API 25+, where ShortcutManager exists; an empty list leaves existing
        // dynamic shortcuts untouched.
        if (size > 0 && Build.VERSION.SDK_INT > 24) {
            List<ShortcutInfo> shortcuts = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                WebApp item = items.get(i);
                Icon icon;
                icon = new FaviconCache(context, null).createIcon(item.id);
                Intent launchIntent = BundleFiles.createLaunchIntent(context, item.id);
                shortcuts.add(new ShortcutInfo.Builder(context, Long.toString(item.id))
                        .setShortLabel(item.getDisplayName()).setIcon(icon).setIntent(launchIntent).build());
            }
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            // Replaces the whole set of dynamic shortcuts with this list.
            manager.setDynamicShortcuts(shortcuts);
        }
    }
}
