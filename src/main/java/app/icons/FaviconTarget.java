package app.icons;

import android.graphics.Bitmap;

import c.b.a.v.f.g;

/**
 * Image-load target that passes each loaded bitmap to the cache under the given app id.
 */
public class FaviconTarget extends g<Bitmap> {
    public final long iconId;
    public final FaviconCache cache;

    public FaviconTarget(FaviconCache cache, long appId) {
        this.cache = cache;
        this.iconId = appId;
    }

    @Override
    public void a(Object bitmap, c.b.a.v.e.c_2 unused) {
        // The loaded resource is assumed to be a Bitmap.
        this.cache.saveIcon(this.iconId, (Bitmap) bitmap);
    }
}
