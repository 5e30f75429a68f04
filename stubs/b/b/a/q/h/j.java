// Stand-in for the image loader's target type (b.b.a.q.h.j, shortened name): wraps Glide 3.7.0's
// Target as handed to a request listener.
package b.b.a.q.h;

import com.bumptech.glide.request.target.Target;

public class j<Z> {

    public final Target<Z> target;

    public j(Target<Z> target) {
        this.target = target;
    }
}
