/*
 * A Glide target that receives the decoded bitmap and hands it to FaviconCache.saveIcon under the
 * app id fixed at construction, so the download lands in that app's favicon file.
 */
package app.icons;

import android.graphics.Bitmap;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class FaviconTarget extends SimpleTarget<Bitmap> {
    public final long appId;
    public final FaviconCache cache;

    public FaviconTarget(FaviconCache cache, long appId) {
        this.cache = cache;
        this.appId = appId;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
        this.cache.saveIcon(this.appId, bitmap);
    }
}
