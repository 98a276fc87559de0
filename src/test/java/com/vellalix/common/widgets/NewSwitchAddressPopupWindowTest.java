/*
 * Drives the region-picking popup through its list, one level at a time, from province to street.
 * `list` is the popup's list. `items` reads its adapter, and `pick` clicks an entry by its index.
 * Picks reach the listener, which records them in `answers`. The test also checks how `show`'s
 * flag chooses between the last street level and the province level. It then checks that `refresh`
 * and `isEditRegion` report whether a given location changes the region, and show the popup only
 * when it does.
 */
package com.vellalix.common.widgets;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lantarix.location.vo.LocationResultVo;
import com.vellalix.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewSwitchAddressPopupWindowTest {
    /**
     * Each recorded answer has the form province/city/county/street. Refresh answers start with
     * the edit flag.
     */
    private final List<String> answers = new ArrayList<>();
    private ListView list;

    private List<String> items() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    private void pick(String name) {
        // `indexOf` gives -1 for a missing entry, so the assertion names the entry that is not
        // listed.
        int i = items().indexOf(name);
        assertTrue(name, i >= 0);
        // No row view is passed. The position and id are both the list index.
        list.performItemClick(null, i, i);
    }

    /**
     * Fills province, city, district and street from the names, in that order, so exactly four
     * names are expected.
     */
    private static LocationResultVo location(String... names) {
        LocationResultVo vo = new LocationResultVo();
        vo.setProvince(names[0]);
        vo.setCity(names[1]);
        vo.setDistrict(names[2]);
        vo.setStreet(names[3]);
        return vo;
    }

    @Test
    public void picksRegionLevelByLevelAndOpensStreetsOnlyOnceACountyIsPicked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = activity.getWindow().getDecorView();
        NewSwitchAddressPopupWindow popup = new NewSwitchAddressPopupWindow.Builder(activity).mProvince("").mCity("")
                .mCounty("").mStreet("").onSwitchAddressClickListener(new NewSwitchAddressPopupWindow.OnSwitchAddressClickListener() {
                    @Override
                    public void onSwitchAddressClick(String[] address, String street) {
                        answers.add(String.join("/", address) + "/" + street);
                    }

                    @Override
                    public boolean isEnableBtn() {
                        return true;
                    }
                }).build();
        list = popup.getContentView().findViewById(R.id.common_address_list);

        popup.show(true, anchor); // nothing picked yet: streets only is not possible
        assertEquals(Arrays.asList("江苏省", "浙江省", "湖北省"), items());
        pick("江苏省");
        assertEquals(Arrays.asList("南京市", "苏州市"), items());
        pick("苏州市");
        assertEquals(Arrays.asList("姑苏区", "吴中区"), items());
        popup.getContentView().findViewById(R.id.common_address_city).performClick();
        // Picking a city again drops the county below it, so the street tab hides until a county
        // is picked.
        pick("南京市"); // a city picked again drops the county below it
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.common_address_street).getVisibility());
        pick("玄武区");
        assertEquals(Arrays.asList("梅园新村街道", "新街口街道", "玄武门街道", "孝陵卫街道"), items());
        // Picking a street reports the full path to the listener and closes the popup.
        pick("新街口街道");
        assertEquals(Arrays.asList("江苏省/南京市/玄武区/新街口街道"), answers);
        assertFalse(popup.isShowing());

        popup.show(true, anchor);
        assertEquals(Arrays.asList("梅园新村街道", "新街口街道", "玄武门街道", "孝陵卫街道"), items());
        pick("孝陵卫街道");
        assertEquals("江苏省/南京市/玄武区/孝陵卫街道", answers.get(1));
        popup.show(false, anchor);
        assertEquals(Arrays.asList("江苏省", "浙江省", "湖北省"), items());
        popup.dismiss();

        popup.refresh("浙江省", "杭州市", "西湖区", "灵隐街道", (edit, address, street) ->
                answers.add(edit + "/" + String.join("/", address) + "/" + street), 0);
        popup.refresh("湖北省", "武汉市", "洪山区", "关山街道", (edit, address, street) ->
                answers.add(edit + "/" + String.join("/", address) + "/" + street), 0);
        // Refresh answers arrive through the main looper, so it is idled before the answers are
        // read.
        shadowOf(activity.getMainLooper()).idle();
        // The refresh matching the current pick reports `edit` as false with its street. The other
        // reports `true` and an empty street.
        assertEquals(Arrays.asList("false/浙江省/杭州市/西湖区/灵隐街道", "true/湖北省/武汉市/洪山区/"), answers.subList(2, 4));

        // A location that changes nothing leaves the popup hidden. A changed one opens it at the
        // county level of the new city.
        assertFalse(popup.isEditRegion(location("浙江省", "杭州市", "西湖区", "灵隐街道")));
        assertFalse(popup.isShowing());
        assertTrue(popup.isEditRegion(location("湖北省", "武汉市", "洪山区", "关山街道")));
        assertTrue(popup.isShowing());
        assertEquals(Arrays.asList("江汉区", "武昌区"), items());
    }
}
