// Stand-in for the image loader's bitmap request builder (b.b.a.a_2, shortened name): a thin
// adapter over Glide 3.7.0's BitmapRequestBuilder.
package b.b.a;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class a_2<T> {

    private final BitmapRequestBuilder<T, Bitmap> request;

    a_2(BitmapRequestBuilder<T, Bitmap> request) {
        this.request = request;
    }

    /** centerCrop */
    public a_2<T> A() {
        request.centerCrop();
        return this;
    }

    /** dontAnimate */
    public a_2<T> B() {
        request.dontAnimate();
        return this;
    }

    /** override(width, height) */
    public a_2<T> F(int width, int height) {
        request.override(width, height);
        return this;
    }

    /** placeholder(resourceId) */
    public a_2<T> G(int resourceId) {
        request.placeholder(resourceId);
        return this;
    }

    /** listener(listener) */
    public a_2<T> D(final b.b.a.q.d_2<? super T, Bitmap> listener) {
        request.listener(new RequestListener<T, Bitmap>() {
            @Override
            public boolean onException(Exception e, T model, Target<Bitmap> target, boolean isFirstResource) {
                return listener.b(e, model, new b.b.a.q.h.j<>(target), isFirstResource);
            }

            @Override
            public boolean onResourceReady(Bitmap resource, T model, Target<Bitmap> target,
                                           boolean isFromMemoryCache, boolean isFirstResource) {
                return listener.a(resource, model, new b.b.a.q.h.j<>(target), isFromMemoryCache, isFirstResource);
            }
        });
        return this;
    }

    /** into(view) */
    public void l(ImageView view) {
        request.into(view);
    }

    /** into(target) */
    public void m(b.b.a.q.h.g<Bitmap> target) {
        request.into(target);
    }
}
