/*
 * Keeps one PNG favicon per app id in the cache directory and reads it back as a scaled bitmap, a
 * launcher Icon or an ImageView image. When no file exists, it falls back to a default drawable.
 * Saving is posted to a Handler and done by an inner Runnable, which keeps an existing file that
 * is larger in both dimensions and otherwise writes the new one and tells the optional
 * IconListener. beginUpdate only stamps a time in the app's AppPrefs.
 */
package app.icons;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import app.util.BundleFiles;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.prefs.AppPrefs;

import com.garrevia.unnative.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class FaviconCache {

    public final Context context;
    /**
     * May be null, for callers that only read icons; the saver checks it before notifying.
     */
    public IconListener listener;

    public FaviconCache(Context context, IconListener callback) {
        this.context = context;
        listener = callback;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller needs one. The write runs
     * later on that same thread, not in the background.
     */
    public void saveIcon(final long appId, Bitmap icon) {
        final File file = getIconFile(appId);
        new Handler().post(new FaviconSaver(file, icon));
    }

    /**
     * Stamps the app's icon update time, which opens the 30 s window in which further touch icons
     * may replace the one being fetched.
     */
    public void beginUpdate(long appId) {
        // Prefs are opened per app id through the static factory, so no WebAppFactory instance is
        // needed here.
        AppPrefs profile = WebAppFactory.createAppPrefs(context, appId);
        profile.putLong("iconUpdateTime", System.currentTimeMillis());
        profile.editor.apply();
    }

    /**
     * Needs API 23 for Icon. It reuses loadIcon, so a missing file still yields the default
     * drawable's bitmap.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public Icon createIcon(long appId) {
        Bitmap icon = loadIcon(appId);
        return Icon.createWithBitmap(icon);
    }

    public Bitmap loadIcon(long appId) {
        File file = getIconFile(appId);
        if (file.exists()) {
            // Stored icons are rescaled to the launcher icon dimension without filtering, whatever
            // their saved size; a 16x16 favicon is stretched to that square.
            int size = (int) this.context.getResources().getDimension(android.R.dimen.app_icon_size);
            Bitmap icon = BitmapFactory.decodeFile(file.getPath());
            return Bitmap.createScaledBitmap(icon, size, size, false);
        } else {
            Drawable drawable = ContextCompat.getDrawable(this.context, R.drawable.ic_public_black_24dp);
            // Before Lollipop, the drawable is wrapped and mutated so that changes to it do not
            // reach the shared resource instance.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = DrawableCompat.wrap(drawable).mutate();
            }
            // The fallback is rendered at the drawable's intrinsic size, not at the launcher size
            // used for stored icons.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    public void loadIconFile(File file, ImageView imageView) {
        if (file.exists()) {
            DrawableTypeRequest request = Glide.with(context).load(file);
            // With disk caching off, Glide reads the file again each time, so a favicon rewritten
            // at the same path shows up.
            request.diskCacheStrategy(DiskCacheStrategy.NONE);
            request.fitCenter();
            request.placeholder(DrawableCompat.wrap(this.context.getResources().getDrawable(R.drawable.ic_public_black_24dp)).mutate());
            request.dontAnimate();
            request.into(imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_public_black_24dp);
        }
    }

    public void loadIconUrl(String url, ImageView imageView) {
        // url must be non-null. An empty string shows the default drawable directly; a non-empty
        // one is fetched by Glide with its normal caching.
        if (!url.isEmpty()) {
            DrawableTypeRequest request = Glide.with(context).load(url);
            request.fitCenter();
            request.placeholder(DrawableCompat.wrap(this.context.getResources().getDrawable(R.drawable.ic_public_black_24dp)).mutate());
            request.dontAnimate();
            request.into(imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_public_black_24dp);
        }
    }

    public final File getIconFile(long appId) {
        // For app id 42 this gives <cache dir>/favicon-42.png. Ids are not checked, so 0 or
        // negative ids map to their own files too.
        return new File(this.context.getCacheDir().getPath() + "/favicon-" + appId + ".png");
    }

    /**
     * Called by FaviconSaver after a write, on the thread that runs the posted Runnable.
     */
    public interface IconListener {
        void onIconLoaded(Bitmap bitmap);
    }

    /**
     * Compares against any icon already on disk before replacing it, so that a smaller later icon
     * cannot overwrite a larger earlier one.
     */
    private class FaviconSaver implements Runnable {
        private final Bitmap bitmap;
        private final File file;

        public FaviconSaver(File file, Bitmap bitmap) {
            this.file = file;
            this.bitmap = bitmap;
        }

        public void run() {
            int saveWidth = this.bitmap.getWidth();
            int saveHeight = this.bitmap.getHeight();

            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true; // <-- will cause decode to return null
                try {
                    FileInputStream in = new FileInputStream(this.file);
                    BitmapFactory.decodeStream(in, null, options);
                    BundleFiles.closeQuietly(in);
                    // The existing file wins only if it is larger in both dimensions. A stored
                    // 192x192 beats a new 64x64, but a stored 192x48 is overwritten by it. If the
                    // stored file can't be decoded, its bounds stay at or below zero and the new
                    // icon is written.
                    if (options.outHeight > saveHeight && options.outWidth > saveWidth) {
                        // existing icon is larger, don't overwrite it.
                        return;
                    }
                } catch (FileNotFoundException e) {
                    // A file that vanishes between the exists check and opening is only logged,
                    // and the code then falls through to writing.
                    Timber.e(e, "Icon file not found");
                }
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(this.file);
                // Quality 100 is ignored for lossless PNG. The listener is notified once compress
                // returns, whatever its boolean result.
                this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                if (listener != null) {
                    listener.onIconLoaded(bitmap);
                }
            } catch (FileNotFoundException e) {
                Timber.e(e, "Icon file not found");
            } finally {
                // Closing runs even when opening failed; a close error is dropped, since the write
                // has already been attempted.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ignored) {
                    // ignore
                }
            }
        }
    }
}
