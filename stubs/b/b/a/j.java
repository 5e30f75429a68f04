// Stand-in for the image loader's request manager (b.b.a, shortened name): a thin adapter over
// Glide 3.7.0's RequestManager.
package b.b.a;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.RequestManager;

public class j {

    private final RequestManager manager;

    j(RequestManager manager) {
        this.manager = manager;
    }

    /** Loads a file path or URL. */
    public d_2<String> u(String model) {
        return new d_2<>(manager.load(model));
    }

    /** Loads a resource id. */
    public d_2<Integer> t(int resourceId) {
        DrawableTypeRequest<Integer> request = manager.load(resourceId);
        return new d_2<>(request);
    }
}
