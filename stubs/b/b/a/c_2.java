// Stand-in for the image loader's drawable request builder (b.b.a.c_2, shortened name): a thin
// adapter over Glide 3.7.0's DrawableRequestBuilder.
package b.b.a;

import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;

public class c_2<T> {

    final DrawableRequestBuilder<T> request;

    c_2(DrawableRequestBuilder<T> request) {
        this.request = request;
    }

    /** dontAnimate */
    public c_2<T> B() {
        request.dontAnimate();
        return this;
    }

    /** placeholder(resourceId) */
    public c_2<T> F(int resourceId) {
        request.placeholder(resourceId);
        return this;
    }

    /** into(view) */
    public void l(ImageView view) {
        request.into(view);
    }
}
