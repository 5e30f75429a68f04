/*
 * Writes a 60 by 90 PNG to the cache folder and opens GuideActivity three times: once to skip,
 * once to tap through to the ad page, and once with a path that does not exist. show() passes the
 * picture path and ad URL as extras and waits until the picture is drawn and clickable, since both
 * appear only after setup.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.daldaria.beifen.activity.GuideActivity;
import com.daldaria.beifen.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The splash ad shows the given picture; skip closes it, a tap opens the ad's page. */
public class SplashAdJobTest extends AppTestBase {

    @Test
    public void adShowsThenSkipOrTap() throws Exception {
        signIn();
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ad.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GuideActivity skipped = show(pic.getPath());
        skipped.findViewById(R.id.skip_layout).performClick();
        // Skip only finishes; unlike the tap, no page start is checked.
        assertTrue(skipped.isFinishing());

        GuideActivity tapped = show(pic.getPath());
        tapped.findViewById(R.id.guide_image).performClick();
        // A tap both finishes the guide and starts the web view with the URL given in intent_url.
        assertTrue(tapped.isFinishing());
        Intent page = shadowOf(tapped).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://app.example/ad.html", page.getStringExtra("intent_url"));

        // A picture that cannot be loaded closes the guide.
        GuideActivity broken = Robolectric.buildActivity(GuideActivity.class, new Intent()
                .putExtra("intent_adv_pic", pic.getPath() + ".missing")).setup().get();
        // Finishing on a bad path is waited for rather than asserted at once, as the failed load
        // is noticed after setup.
        waitFor(broken::isFinishing);
    }

    private static GuideActivity show(String picture) {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, new Intent()
                .putExtra("intent_adv_pic", picture).putExtra("intent_url", "http://app.example/ad.html")).setup().get();
        ImageView image = guide.findViewById(R.id.guide_image);
        // The listener is waited for as well as the drawable, so a later tap cannot happen before
        // the listener is set.
        waitFor(() -> image.getDrawable() != null && image.hasOnClickListeners());
        return guide;
    }
}
