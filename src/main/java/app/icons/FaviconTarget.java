package app.icons;

import android.graphics.Bitmap;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Image-load target that passes each loaded bitmap to the cache under the given app id.
 */
public class FaviconTarget extends SimpleTarget<Bitmap> {
    public final long iconId;
    public final FaviconCache cache;

    public FaviconTarget(FaviconCache cache, long appId) {
        this.cache = cache;
        this.iconId = appId;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> unused) {
        // The loaded resource is assumed to be a Bitmap.
        this.cache.saveIcon(this.iconId, (Bitmap) bitmap);
    }
}
