// Stand-in for the image loader's entry point (b.b.a.g, Glide's "with" under a shortened name):
// hands each request on to Glide 3.7.0.
package b.b.a;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.Glide;

public class g {

    /** Requests tied to a context (Glide.with(Context)). */
    public static j u(Context context) {
        return new j(Glide.with(context));
    }

    /** Requests tied to an activity's lifecycle (Glide.with(Activity)). */
    public static j t(Activity activity) {
        return new j(Glide.with(activity));
    }
}
