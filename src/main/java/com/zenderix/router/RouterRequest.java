/*
 * Runs a routed call by reflection. navigate finds the registered interface by the URI's service
 * name and picks a method by name. It reads each parameter's @RouterParam name, pulls those values
 * from the query and converts them to the parameter types, and always passes the callback first.
 * For ACTIVITY methods it starts the @RouterImp class with the arguments as Intent extras and
 * reports code 0. For METHOD it creates the @RouterImp class and invokes its method of the same
 * name and signature, leaving the callback to that implementation.
 */
package com.zenderix.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenderix.router.annotations.RouterImp;
import com.zenderix.router.annotations.RouterParam;
import com.zenderix.router.annotations.RouterType;
import com.zenderix.router.rule.RuleType;
import com.zenderix.router.uri.ZenderixUri;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RouterRequest {

    /** 未指定 requestCode 时 ...ForResult 所用的请求码 */
    private static final int DEFAULT_REQUEST_CODE = 0x100;

    /**
     * Either a Context or a support Fragment, as given by Client.
     */
    private final Object context;
    private final ZenderixUri uri;

    RouterRequest(Object context, ZenderixUri uri) {
        this.context = context;
        this.uri = uri;
    }

    public void navigate() {
        navigate(null);
    }

    public void navigate(RouterCallback callback) {
        // The registry is keyed by simple class name, so the URI's service part must equal the
        // interface's simple name.
        Class service = ZenderixRouter.services.get(uri.getService());
        Method method = null;
        if (service != null) {
            // Matching is by name alone; if several methods share it, the last one in getMethods
            // order wins.
            for (Method m : service.getMethods()) {
                if (m.getName().equals(uri.getMethod())) {
                    method = m;
                }
            }
        }
        // An unknown service or method ends here, with a 404 result when there is a callback and
        // silently otherwise.
        if (method == null) {
            if (callback != null) {
                callback.callback(new RouterCallback.Result<>(404, "未找到路由：" + uri, null));
            }
            return;
        }
        // 参数名，下标与方法参数一致；第一个参数是回调
        Annotation[][] annotations = method.getParameterAnnotations();
        List<String> names = new ArrayList<>();
        // names follows parameter order, index for index; a parameter without @RouterParam gets a
        // null name.
        for (Annotation[] paramAnnotations : annotations) {
            String name = null;
            for (Annotation a : paramAnnotations) {
                if (a instanceof RouterParam) {
                    name = ((RouterParam) a).value();
                }
            }
            names.add(name);
        }
        // Only the declared names serve as split points, so JSON values that contain & or = stay
        // whole.
        Map<String, String> values = uri.getParams(names);
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        // Parameter 0 always takes the callback, which is null when navigate() is called without
        // one, so every routed method must declare it first.
        args[0] = callback;
        for (int i = 1; i < types.length; i++) {
            // A parameter named "context" receives the caller object itself. Others are converted
            // from the query; a missing value becomes null or a primitive zero or false.
            args[i] = "context".equals(names.get(i)) ? context : convert(values.get(names.get(i)), types[i]);
        }
        // Both @RouterImp and @RouterType are read unconditionally, so every routed method must
        // carry them.
        Class<?> impClass = method.getAnnotation(RouterImp.class).impClass();
        if (method.getAnnotation(RouterType.class).value() == RuleType.ACTIVITY) {
            // A method name ending in "ForResult" selects startActivityForResult.
            startActivity(impClass, method.getName().endsWith("ForResult"), names, args);
            if (callback != null) {
                // Code 0 here means only that the activity was started, not that it returned
                // anything.
                callback.callback(new RouterCallback.Result<>(0, "", null));
            }
        } else {
            try {
                // A fresh instance is built for each call, through the implementation's public
                // no-argument constructor.
                Object imp = impClass.newInstance();
                // The implementation is looked up by name and exact parameter types, so it needs
                // the same signature but need not implement the interface.
                imp.getClass().getMethod(method.getName(), types).invoke(imp, args);
            } catch (InvocationTargetException e) {
                // The cause is unwrapped so the thrown exception carries the implementation's own
                // error.
                throw new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void startActivity(Class<?> activity, boolean forResult, List<String> names, Object[] args) {
        // For a Fragment host, the Intent is built on the Fragment's Activity.
        Context ctx = context instanceof Fragment ? ((Fragment) context).getActivity() : (Context) context;
        Intent intent = new Intent(ctx, activity);
        int requestCode = DEFAULT_REQUEST_CODE;
        // Starts at 1 because index 0 is the callback. Boolean, Integer, Long and Double values
        // keep their type as extras; anything else, null included, is put as a String.
        for (int i = 1; i < args.length; i++) {
            String name = names.get(i);
            Object arg = args[i];
            if ("context".equals(name)) {
                continue;
            } else if (arg instanceof Boolean) {
                intent.putExtra(name, (boolean) arg);
            } else if (arg instanceof Integer) {
                intent.putExtra(name, (int) arg);
                // A parameter named "requestCode" is also sent as an extra and replaces the
                // default request code.
                if ("requestCode".equals(name)) {
                    requestCode = (int) arg;
                }
            } else if (arg instanceof Long) {
                intent.putExtra(name, (long) arg);
            } else if (arg instanceof Double) {
                intent.putExtra(name, (double) arg);
            } else {
                intent.putExtra(name, (String) arg);
            }
        }
        // A Fragment host starts the activity through the Fragment, so a result returns to that
        // Fragment.
        if (context instanceof Fragment) {
            if (forResult) {
                ((Fragment) context).startActivityForResult(intent, requestCode);
            } else {
                ((Fragment) context).startActivity(intent);
            }
        } else if (forResult) {
            ((Activity) ctx).startActivityForResult(intent, requestCode);
        } else {
            // Starting from a Context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK.
            if (!(ctx instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(intent);
        }
    }

    /**
     * Turns a query string into the parameter's primitive type: "12" gives 12, a null int gives 0,
     * and null or any text other than "true" gives false for a boolean. Non-primitive types get
     * the string unchanged, and non-numeric text for a number type throws NumberFormatException.
     */
    private static Object convert(String value, Class<?> type) {
        if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type == int.class) {
            return value == null ? 0 : Integer.parseInt(value);
        } else if (type == long.class) {
            return value == null ? 0L : Long.parseLong(value);
        } else if (type == double.class) {
            return value == null ? 0d : Double.parseDouble(value);
        }
        return value;
    }
}
