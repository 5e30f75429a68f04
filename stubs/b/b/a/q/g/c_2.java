// Stand-in for the image loader's animation type (b.b.a.q.g.c_2, shortened name): wraps Glide
// 3.7.0's GlideAnimation.
package b.b.a.q.g;

import com.bumptech.glide.request.animation.GlideAnimation;

public class c_2<R> {

    public final GlideAnimation<R> animation;

    public c_2(GlideAnimation<R> animation) {
        this.animation = animation;
    }
}
