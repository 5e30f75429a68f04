// Stand-in for the image loader's simple target (b.b.a.q.h.g, shortened name): a Glide 3.7.0
// SimpleTarget whose callbacks go to a = onStart, f = onLoadStarted, e = onLoadFailed and
// b = onResourceReady.
package b.b.a.q.h;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import b.b.a.q.g.c_2;

public abstract class g<Z> extends SimpleTarget<Z> {

    public void a() {
    }

    public void e(Exception e, Drawable errorDrawable) {
    }

    public void f(Drawable placeholder) {
    }

    public abstract void b(Z resource, c_2<? super Z> animation);

    @Override
    public void onStart() {
        a();
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        f(placeholder);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        e(e, errorDrawable);
    }

    @Override
    public void onResourceReady(Z resource, GlideAnimation<? super Z> animation) {
        b(resource, new c_2<>(animation));
    }
}
