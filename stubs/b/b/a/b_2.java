// Stand-in for the image loader's bitmap type request (b.b.a.b_2, shortened name): a thin adapter
// over Glide 3.7.0's BitmapTypeRequest.
package b.b.a;

import com.bumptech.glide.BitmapTypeRequest;

public class b_2<T> extends a_2<T> {

    b_2(BitmapTypeRequest<T> request) {
        super(request);
    }
}
