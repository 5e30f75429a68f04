// Stand-in for the image loader's request listener (b.b.a.q.d_2, shortened name): mirrors Glide
// 3.7.0's RequestListener; b = onException, a = onResourceReady.
package b.b.a.q;

import b.b.a.q.h.j;

public interface d_2<T, R> {

    boolean b(Exception e, T model, j<R> target, boolean isFirstResource);

    boolean a(R resource, T model, j<R> target, boolean isFromMemoryCache, boolean isFirstResource);
}
