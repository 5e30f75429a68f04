// Stand-in for the image loader's disk cache strategy (b.b.a.n.i.b_2, shortened name): names
// Glide 3.7.0's DiskCacheStrategy.
package b.b.a.n.i;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public enum b_2 {
    NONE(DiskCacheStrategy.NONE);

    public final DiskCacheStrategy strategy;

    b_2(DiskCacheStrategy strategy) {
        this.strategy = strategy;
    }
}
