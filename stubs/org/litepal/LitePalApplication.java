// Stand-in for LitePal's LitePalApplication (org.litepal): an Application that hands its context
// to the LitePal ORM stand-in.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }
}
