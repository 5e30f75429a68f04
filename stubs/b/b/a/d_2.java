// Stand-in for the image loader's typed request (b.b.a.d_2, shortened name): a thin adapter over
// Glide 3.7.0's DrawableTypeRequest.
package b.b.a;

import com.bumptech.glide.DrawableTypeRequest;

public class d_2<T> extends c_2<T> {

    d_2(DrawableTypeRequest<T> request) {
        super(request);
    }

    /** diskCacheStrategy(strategy) */
    public d_2<T> A(b.b.a.n.i.b_2 strategy) {
        request.diskCacheStrategy(strategy.strategy);
        return this;
    }

    /** asBitmap */
    public b_2<T> K() {
        return new b_2<>(((DrawableTypeRequest<T>) request).asBitmap());
    }
}
