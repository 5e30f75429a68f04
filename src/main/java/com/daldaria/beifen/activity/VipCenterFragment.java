/*
 * Builds a grid of buy options from a string-array resource and tracks which one is chosen. The
 * buy button passes the chosen option to BillingService.pay and shows the result both in a status
 * line and as a toast. The options are parsed again on each onCreateView. The selected index lives
 * in the fragment, so it survives a rebuilt view. The buy type and which list to show come from
 * the fragment's arguments.
 */
package com.daldaria.beifen.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.VipBuyAdapter;
import com.daldaria.beifen.data.VipBuyInfo;
import com.hjq.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import billing.BillingService;

/**
 * One tab of VIPCenterFragmentActivty: the buy options of "intent_type" (0 membership, 1 storage)
 * from a local list, one selected at a time. Buying goes through BillingService, which answers
 * unpaid, and the screen says so.
 */
public class VipCenterFragment extends Fragment {

    private VipBuyAdapter adapter;
    private TextView statusText;
    private int buyType;
    /**
     * This indexes the adapter's list and starts at 0, so the first option is chosen before any
     * tap. It is set again on each new adapter.
     */
    private int selectedPosition;

    /** Each entry of the local list is "title|price|sale|amount". */
    private List<VipBuyInfo> loadOptions(int type) {
        List<VipBuyInfo> list = new ArrayList<VipBuyInfo>();
        String[] options = getResources().getStringArray(type == 0 ? R.array.vipbuy_options_member : R.array.vipbuy_options_storage);
        for (int i = 0; i < options.length; i++) {
            // split takes a regex, which is why the bar is escaped. It also drops trailing empty
            // fields, so an entry like "a|b|c|" yields three parts and fields[3] throws.
            String[] fields = options[i].split("\\|");
            VipBuyInfo info = new VipBuyInfo();
            // The id joins the type and the index; for example, the third storage entry becomes
            // "1_2".
            info.setVipID(type + "_" + i);
            info.setVipTitle(fields[0]);
            info.setVipPrice(fields[1]);
            info.setVipSale(fields[2]);
            info.setAmount(fields[3]);
            list.add(info);
        }
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vip_center, container, false);
        // The arguments must be set before the view is made. A missing buy type falls back to 1.
        buyType = getArguments().getInt("intent_buy_type", 1);
        adapter = new VipBuyAdapter(getActivity(), loadOptions(getArguments().getInt("intent_type", 0)));
        adapter.setSelectedPosition(selectedPosition);
        GridView grid = view.findViewById(R.id.vip_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedPosition = position;
                adapter.setSelectedPosition(position);
            }
        });
        statusText = view.findViewById(R.id.vip_status);
        view.findViewById(R.id.vip_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VipBuyInfo info = adapter.getItems().get(selectedPosition);
                int answer = BillingService.pay(buyType, info.getVipID(), info.getAmount())
                        ? R.string.vipbuy_paid : R.string.vipbuy_unpaid;
                statusText.setText(answer);
                ToastUtils.show(answer);
            }
        });
        return view;
    }
}
