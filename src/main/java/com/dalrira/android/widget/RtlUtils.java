/*
 * Reports whether the default locale lays text out right to left, and switches an Activity between
 * translucent and opaque by calling hidden Activity methods through reflection. A static
 * initializer looks up and caches those methods and the nested listener interface. Each conversion
 * method repeats the lookup when its cached method is still null. convertToTranslucent wraps the
 * caller's listener in a dynamic proxy that implements the hidden listener interface, so the
 * platform's completion call reaches onTranslucent. Errors are caught, and only translucent
 * conversion logs them.
 */
package com.dalrira.android.widget;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

/**
 *@description 有关RTL布局适配及Activity半透明切换的辅助函数
 */

class RtlUtils{

    private static final String TAG="QkSwipeBack";
    /**
     * Gates isRtl: while false, isRtl returns false whatever the locale is.
     */
    private static boolean enabled=true;
    /**
     * 缓存的反射方法
     */
    private static Method convertFromTranslucentMethod;
    private static Method convertToTranslucentMethod;
    private static Class<?> translucentListenerClass;


    static {
        try {
            // The opaque-conversion method is cached first, so it stays set even if the lookups
            // after it throw and leave the other fields null.
            convertFromTranslucentMethod = Activity.class.getDeclaredMethod(
                    "convertFromTranslucent");
            convertFromTranslucentMethod.setAccessible(true);
            Class<?>[] clazzes = Activity.class.getDeclaredClasses();
            // The loop keeps the last matching nested class. If none matches, the field stays
            // null, the method lookup below throws, and the catch leaves
            // convertToTranslucentMethod null.
            for (Class<?> clazz : clazzes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentListenerClass = clazz;
                }
            }
            // 获取方法需要匹配 Api 版本
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop the hidden method takes only the listener; from Lollipop on it
                // also takes an ActivityOptions, so the parameter list must match the running API
                // level.
                convertToTranslucentMethod = Activity.class.getDeclaredMethod(
                        "convertToTranslucent", translucentListenerClass);
            } else {
                convertToTranslucentMethod = Activity.class.getDeclaredMethod(
                        "convertToTranslucent", translucentListenerClass, ActivityOptions.class);
            }
            convertToTranslucentMethod.setAccessible(true);
        } catch (Throwable t) {

        }
    }

    /**
     * @param enabled 是否启用RTL判断
     */
    static void setEnabled(boolean enabled){
        RtlUtils.enabled=enabled;
    }

    /**
     * @return 当前系统是否为RTL布局方向
     */
    public static boolean isRtl(){
        // For example, with enabled true and a default locale whose layout direction is RTL, such
        // as Arabic, this returns true; with enabled false it returns false.
        return enabled&&TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())==View.LAYOUT_DIRECTION_RTL;
    }

    private RtlUtils(){}

    /**
     * 从半透明切换为不透明
     * @param activity
     */
    public static void convertFromTranslucent(Activity activity){
        try {
            // Lazy retry for when the static initializer could not cache the method.
            if(convertFromTranslucentMethod==null){
                convertFromTranslucentMethod = Activity.class.getDeclaredMethod(
                        "convertFromTranslucent");
                convertFromTranslucentMethod.setAccessible(true);
            }
            // Any exception thrown here is caught below and dropped without logging.
            convertFromTranslucentMethod.invoke(activity);
        } catch (Throwable t) {}
    }

    /**
     * 切换为半透明
     * @param activity
     * @param callback 回调
     */
    public static void convertToTranslucent(Activity activity, SwipeBackHelper.TranslucentListener callback){
        try {
            if(convertToTranslucentMethod==null){
                // The class lookup runs again because translucentListenerClass may also be null
                // after a failed static lookup.
                Class<?>[] clazzes = Activity.class.getDeclaredClasses();
                for (Class<?> clazz : clazzes) {
                    if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                        translucentListenerClass = clazz;
                    }
                }
                // 获取方法需要匹配 Api 版本
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    convertToTranslucentMethod = Activity.class.getDeclaredMethod(
                            "convertToTranslucent", translucentListenerClass);
                } else {
                    convertToTranslucentMethod = Activity.class.getDeclaredMethod(
                            "convertToTranslucent", translucentListenerClass, ActivityOptions.class);
                }
                convertToTranslucentMethod.setAccessible(true);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // The argument count must match the signature chosen above: one argument before
                // Lollipop and two from Lollipop on.
                convertToTranslucentMethod.invoke(activity, createListenerProxy(translucentListenerClass, callback));
            } else {
                Object options = createListenerProxy(translucentListenerClass, callback);
                // The variable holds the listener proxy, and null is passed for the
                // ActivityOptions parameter.
                convertToTranslucentMethod.invoke(activity, options, null);
            }
        } catch (Throwable t) {
            // Unlike convertFromTranslucent, a failure here is logged, and the callback is not
            // called.
            Log.e(TAG, "convertActivityToTranslucent Fail:" + t);
        }

    }

    /**
     * 创建一个proxy对象，内部将调用传入的回调接口的方法
     * @param clazz
     * @param callback
     * @return 实现clazz接口的proxy对象
     */
    private static Object createListenerProxy(Class<?> clazz,SwipeBackHelper.TranslucentListener callback) {
        // The proxy implements only the hidden listener interface and is defined in that
        // interface's class loader.
        Class<?>[] interfaces = new Class<?>[]{clazz};
        // 创建动态代理
        return Proxy.newProxyInstance(clazz.getClassLoader(), interfaces,
                new TranslucentHandler(callback));
    }

    /**
     * Routes every call made on the proxy, and forwards only the completion event to the wrapped
     * listener.
     */
    private static class TranslucentHandler implements InvocationHandler {

        private SwipeBackHelper.TranslucentListener listener;

        public TranslucentHandler(SwipeBackHelper.TranslucentListener listener) {
            this.listener=listener;
        }

        public void notifyComplete(Object obj) {
            // A null listener is allowed; the completion event is then ignored.
            if(listener!=null){
                listener.onTranslucent();
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            try {
                // Calls with null args are ignored. Only onTranslucentConversionComplete is
                // forwarded, and null is returned for every method.
                if (args != null) {
                    String methodName = method.getName();
                    if (methodName.equals("onTranslucentConversionComplete")) {
                        notifyComplete(args[0]);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "ProxyTranslucentHandler invoke:" + e);
            }
            return null;
        }
    }

}
