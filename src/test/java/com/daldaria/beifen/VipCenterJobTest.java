package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.daldaria.beifen.activity.VIPCenterFragmentActivty;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The VIP center's two tabs of buy options; the purchase stand-in answers unpaid. */
public class VipCenterJobTest extends AppTestBase {

    @Test
    public void tabsSelectionAndUnpaidPurchase() {
        signIn();
        VIPCenterFragmentActivty vip = Robolectric.buildActivity(VIPCenterFragmentActivty.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup tabs = vip.findViewById(R.id.main_tabContainer);
        assertEquals(2, tabs.getChildCount());
        assertEquals("开通会员", ((TextView) tabs.getChildAt(0).findViewById(R.id.tab_text)).getText().toString());

        View member = vip.fragments.get(0).getView();
        GridView grid = member.findViewById(R.id.vip_grid);
        assertEquals(3, grid.getCount());
        assertEquals("3个月会员", title(grid, 1));
        grid.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, ((TextView) grid.getChildAt(2).findViewById(R.id.item_vip_buy_title)).getCurrentTextColor());
        assertTrue(Color.WHITE != ((TextView) grid.getChildAt(0).findViewById(R.id.item_vip_buy_title)).getCurrentTextColor());
        member.findViewById(R.id.vip_buy).performClick();
        assertEquals("未支付：支付服务暂不可用，订单未完成", ((TextView) member.findViewById(R.id.vip_status)).getText().toString());
        assertEquals("未支付：支付服务暂不可用，订单未完成", ShadowToast.getTextOfLatestToast());

        // The second tab shows the storage options.
        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) vip.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected() && !tabs.getChildAt(0).isSelected());
        assertEquals("50G空间", title((GridView) vip.fragments.get(1).getView().findViewById(R.id.vip_grid), 0));
    }

    private static String title(GridView grid, int position) {
        return ((com.daldaria.beifen.data.VipBuyInfo) grid.getAdapter().getItem(position)).getVipTitle();
    }
}
