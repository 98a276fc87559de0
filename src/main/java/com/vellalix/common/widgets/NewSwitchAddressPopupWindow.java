/*
 * Bottom popup that picks a province, city, county and street from a region tree stored in an
 * asset. The tree is parsed once into nested Maps whose deepest values are street lists; picks
 * holds the chosen name per level and level is the level now listed. names walks the tree along
 * picks, and showLevel fills the tabs and the list from it. pick stores a choice and moves down
 * until a street closes the popup. select checks a whole address level by level for the Builder,
 * refresh and isEditRegion.
 */
package com.vellalix.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lantarix.location.vo.LocationResultVo;
import com.vellalix.common.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 省/市/区/街道选择，数据来自assets/region.json（省→市→区→街道列表）
 */
public class NewSwitchAddressPopupWindow extends PopupWindow {
    /**
     * The index in this array is the level number, so the order must match picks and tabs.
     */
    private static final int[] TAB_IDS = {R.id.common_address_province, R.id.common_address_city,
            R.id.common_address_county, R.id.common_address_street};

    private Context context;
    private Map<String, Object> regions;
    /** 已选的省、市、区、街道 */
    private String[] picks = new String[4];
    /** 当前列表所在的级别 0省 1市 2区 3街道 */
    private int level;
    private TextView[] tabs = new TextView[4];
    private ArrayAdapter<String> adapter;
    private OnSwitchAddressClickListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());

    private NewSwitchAddressPopupWindow(Context context, OnSwitchAddressClickListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.common_popup_address, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        this.listener = listener;
        try (Reader reader = new InputStreamReader(context.getAssets().open("region.json"), "UTF-8")) {
            // Gson turns objects into Maps and arrays into Lists and keeps file order; a missing
            // or unreadable asset makes construction fail with IllegalStateException.
            regions = new Gson().fromJson(reader, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        View view = getContentView();
        for (int i = 0; i < 4; i++) {
            final int tabLevel = i;
            tabs[i] = view.findViewById(TAB_IDS[i]);
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLevel(tabLevel);
                }
            });
        }
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = view.findViewById(R.id.common_address_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                pick(adapter.getItem(position));
            }
        });
    }

    /** 某级可选的名称（其上级须已选） */
    @SuppressWarnings("unchecked")
    private List<String> names(int level) {
        // Follows one map per chosen level: level 2 with picks {P, C} yields the county keys of
        // regions[P][C], while level 3 returns the street list itself, uncopied. If a needed pick
        // is null the walk ends on null and null is returned.
        Object node = regions;
        for (int i = 0; i < level; i++) {
            node = ((Map<String, Object>) node).get(picks[i]);
        }
        return node instanceof Map ? new ArrayList<>(((Map<String, Object>) node).keySet()) : (List<String>) node;
    }

    /** 逐级选中这些名称，返回第一个在数据中找不到的级别，全部找到返回4 */
    private int select(String... address) {
        // Starts from a fresh array, so older picks are dropped. A name missing at level i stops
        // the loop with only the lower levels filled: a known province with an unknown city
        // returns 1 and leaves picks {P, null, null, null}. Exactly four names are expected.
        picks = new String[4];
        for (int i = 0; i < 4; i++) {
            if (!names(i).contains(address[i])) {
                return i;
            }
            picks[i] = address[i];
        }
        return 4;
    }

    private void pick(String name) {
        // Deeper levels are cleared so a new city cannot keep the old county or street.
        picks[level] = name;
        for (int i = level + 1; i < 4; i++) {
            picks[i] = null;
        }
        if (level < 3) {
            showLevel(level + 1);
        } else {
            // The street level ends the selection: the listener gets the first three picks plus
            // the street only when isEnableBtn is true, and the popup closes either way.
            if (listener != null && listener.isEnableBtn()) {
                listener.onSwitchAddressClick(new String[]{picks[0], picks[1], picks[2]}, picks[3]);
            }
            dismiss();
        }
    }

    private void showLevel(int level) {
        // A tab whose parent level has no pick yet ignores taps.
        if (level > 0 && picks[level - 1] == null) {
            return;
        }
        this.level = level;
        for (int i = 0; i < 4; i++) {
            // 上级已选的级别才有标签
            tabs[i].setVisibility(i == 0 || picks[i - 1] != null ? View.VISIBLE : View.GONE);
            tabs[i].setText(picks[i] != null ? picks[i] : "请选择");
            tabs[i].setSelected(i == level);
        }
        adapter.clear();
        adapter.addAll(names(level));
    }

    private void showAtBottom(View anchor) {
        showAtLocation(anchor.getRootView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * @param streetOnly 已选到区时直接打开街道列表
     */
    public void show(boolean streetOnly, View anchor) {
        // Earlier picks stay; the popup jumps straight to streets only when a county is already
        // chosen, otherwise it starts at provinces.
        showLevel(streetOnly && picks[2] != null ? 3 : 0);
        showAtBottom(anchor);
    }

    /**
     * 延时后选中这些名称，回调是否需要重新选择（有名称不在数据中）及选中的街道（没有则为""）
     */
    public void refresh(final String province, final String city, final String county, final String street,
                        final CheckCallback callback, long delayMs) {
        // After the delay, on the main thread, select replaces picks. The callback gets the
        // caller's three names back unchanged, not the matched ones, and an unknown county gives
        // (true, names, "").
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean editRegion = select(province, city, county, street) < 4;
                callback.callback(editRegion, new String[]{province, city, county}, picks[3] != null ? picks[3] : "");
            }
        }, delayMs);
    }

    /**
     * 定位地址不是数据中的完整选择时返回true，并在第一个不符的级别打开选择框
     */
    public boolean isEditRegion(LocationResultVo location) {
        int failed = select(location.getProvince(), location.getCity(), location.getDistrict(), location.getStreet());
        if (failed == 4) {
            return false;
        }
        showLevel(failed);
        // The context must be an Activity here, since its decor view anchors the popup.
        showAtBottom(((Activity) context).getWindow().getDecorView());
        return true;
    }

    public interface OnSwitchAddressClickListener {
        void onSwitchAddressClick(String[] address, String street);

        boolean isEnableBtn();
    }

    public interface CheckCallback {
        void callback(boolean editRegion, String[] address, String street);
    }

    public static class Builder {
        private Context context;
        private String province;
        private String city;
        private String county;
        private String street;
        private OnSwitchAddressClickListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder mProvince(String province) {
            this.province = province;
            return this;
        }

        public Builder mCity(String city) {
            this.city = city;
            return this;
        }

        public Builder mCounty(String county) {
            this.county = county;
            return this;
        }

        public Builder mStreet(String street) {
            this.street = street;
            return this;
        }

        public Builder onSwitchAddressClickListener(OnSwitchAddressClickListener listener) {
            this.listener = listener;
            return this;
        }

        public NewSwitchAddressPopupWindow build() {
            NewSwitchAddressPopupWindow window = new NewSwitchAddressPopupWindow(context, listener);
            // Preset values are checked with select; an unknown or null one just leaves that level
            // and the deeper ones unpicked, and the returned level is ignored.
            window.select(province, city, county, street);
            return window;
        }
    }
}
