/*
 * Checks the router. `ZenderixUri` parses a rule into service, method and decoded query
 * parameters. Navigating a rule fills intent extras, including a missing boolean as false. A
 * rule's `requestCode` parameter becomes the request code, and the callback gets code 0. An
 * unknown service or method answers 404 and starts nothing.
 */
package com.zenderix.router;

import android.app.Activity;
import android.content.Intent;

import com.vellalix.RouterRules;
import com.vellalix.main.ui.MapPickerActivity;
import com.zenderix.router.uri.ZenderixUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules as the app's start registered them (LoginApplication creates each bundle's Register). */
@RunWith(RobolectricTestRunner.class)
public class ZenderixRouterTest {

    @Test
    public void parsesServiceMethodAndParams() {
        String json = "{\"companyName\":\"A&B=C\",\"city\":\"武汉市\"}";
        // The settings rule is filled with a login type of 2, a register flag of true, and a JSON
        // detail whose value contains "&" and "=".
        ZenderixUri uri = new ZenderixUri(String.format(RouterRules.CI_GET_APP_SETTING, 2, true, json));
        assertEquals("MainService", uri.getService());
        assertEquals("getAppSetting", uri.getMethod());
        // Names are matched in order. The null and "context" entries yield no value, so only three
        // parameters come back. The JSON returns intact despite its "&" and "=".
        Map<String, String> params = uri.getParams(Arrays.asList(null, "context", "loginType", "isRegister",
                "userDetail"));
        assertEquals(3, params.size());
        assertEquals("2", params.get("loginType"));
        assertEquals("true", params.get("isRegister"));
        assertEquals(json, params.get("userDetail"));

        // Values are percent-decoded with "+" read as a space. A name absent from the query maps
        // to no entry.
        params = new ZenderixUri("zenderix://S/m?b=%E6%AD%A6+%26x&a=1").getParams(Arrays.asList("a", "b", "c"));
        assertEquals("武 &x", params.get("b"));
        assertEquals("1", params.get("a"));
        assertNull(params.get("c"));

        ZenderixUri plain = new ZenderixUri(RouterRules.CI_MAIN_START_MAIN_ACTIVITY);
        assertEquals("startMainActivity", plain.getMethod());
        assertTrue(plain.getParams(Arrays.asList("a")).isEmpty());
    }

    @Test
    public void fillsTypedParamsAndRequestCode() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RouterCallback.Result[] answer = new RouterCallback.Result[1];
        // The JSON location is passed percent-encoded, and the started intent carries it decoded.
        String location = "%7B%22city%22%3A%22%E6%AD%A6%E6%B1%89%E5%B8%82%22%7D";
        ZenderixRouter.getClient(host).build(String.format(RouterRules.CI_START_YJP_MAP_ACTIVITY_FOR_RESULT,
                location, "requestCode", 7)).navigate(r -> answer[0] = r);
        assertEquals(0, answer[0].code);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(MapPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("{\"city\":\"武汉市\"}", started.intent.getStringExtra("location"));

        // a boolean missing from the rule is false
        ZenderixRouter.getClient(host).build("zenderix://LoginService/startLoginActivity").navigate();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The flag extra is always present and false when the rule omits it.
        assertTrue(intent.hasExtra("params_tourists_back_login"));
        assertFalse(intent.getBooleanExtra("params_tourists_back_login", true));
    }

    @Test
    public void unknownRulesAnswer404() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Both an unknown service and an unknown method answer 404 with the rule in the message.
        // Navigating without a callback must also start nothing.
        for (String rule : new String[]{"zenderix://NoSuchService/startLoginActivity",
                "zenderix://LoginService/noSuchMethod"}) {
            RouterCallback.Result[] answer = new RouterCallback.Result[1];
            ZenderixRouter.getClient(host).build(rule).navigate(r -> answer[0] = r);
            assertEquals(404, answer[0].code);
            assertTrue(answer[0].msg.contains(rule));
            ZenderixRouter.getClient(host).build(rule).navigate();
        }
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
