/*
 * Static reflection helpers that load classes by name, create objects, call methods and read or
 * write fields, opening non-public members with setAccessible. The overloads that take a class
 * name resolve it through loadClass and its cache, then hand off to the overloads that take a
 * Class. Checked reflection exceptions are caught and printed, and the call then returns null or
 * does nothing, so a caller cannot tell a failure from a real null. An ActivityNotFoundException
 * thrown inside an invoked method is rethrown instead.
 */
package com.norrinix.common.log;

import android.content.ActivityNotFoundException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 反射调用类，可以调用其它类的方法
 */
public class ReflectInvoker {

    private static final String TAG = "RefInvoker";
    /**
     * The three loaders whose classes loadClass may cache: the system loader, its parent, and the
     * loader that defined this class.
     */
    private static final ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
    private static final ClassLoader parentClassLoader = systemClassLoader.getParent();
    private static final ClassLoader ownClassLoader = ReflectInvoker.class.getClassLoader();
    /**
     * 缓存要加快访问速度
     */
    private static HashMap<String, Class> classCache = new HashMap<String, Class>();

    /**
     * 加载类
     *
     * @param className 包含完整路径的类名字
     * @return 返回对应的类
     * @throws ClassNotFoundException
     */
    public static Class loadClass(String className) throws ClassNotFoundException {
        Class clazz = classCache.get(className);
        if (clazz == null) {
            // On a cache miss, Class.forName resolves the name through this class's loader and
            // initializes the class; a ClassNotFoundException reaches the caller.
            clazz = Class.forName(className);

            /**
             * 只缓存由系统类加载器、其父加载器或本类的加载器加载的类
             */
            ClassLoader loader = clazz.getClassLoader();
            // A class whose defining loader is none of the three is still returned but is not
            // cached, so the next call resolves it again.
            if (loader == systemClassLoader || loader == ownClassLoader || loader == parentClassLoader) {
                classCache.put(className, clazz);
            }
        }
        return clazz;
    }

    /**
     * 生成新对象
     *
     * @param className  包含完整路径的类名字
     * @param parameters 构造方法所需要的参数
     * @param parValues  构造方法参数的值
     * @return 生成的对象
     */
    public static Object newInstance(String className, Class[] parameters, Object[] parValues) {
        Object obj = null;
        try {
            Class c = loadClass(className);
            // getConstructor matches only public constructors whose parameter types equal the
            // array exactly; a null array selects the no-argument constructor.
            Constructor constructor = c.getConstructor(parameters);
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
            // Arguments are passed in order; a count or type mismatch throws
            // IllegalArgumentException, which none of the catches below handles.
            return constructor.newInstance(parValues);
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Reached only after a caught failure, so this is always null.
        return obj;
    }

    /**
     * 使用反射调用包含完整路径的类名字的方法
     *
     * @param obj        要调用方法的对象，为被装载的类对象
     * @param name       包含完整路径的类名字
     * @param method     要调用的方法名字
     * @param parameters 调用的方法所需要的参数
     * @param parValues  调用方法的参数值
     * @return 调用的方法所返回的对象
     */
    public static Object invokeMethod(Object obj, String name, String method,
                                      Class[] parameters, Object[] parValues) {
        Class clazz = null;
        Object oj = null;
        try {
            clazz = loadClass(name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // If the class cannot be loaded, the result is null and no call is attempted.
        if (clazz != null) {
            oj = invokeMethod(obj, clazz, method, parameters, parValues);
        }
        return oj;
    }

    /**
     * 使用反射调用方法
     *
     * @param obj        要调用方法的对象，为被装载的类对象
     * @param clazz      包含的类对象
     * @param method     要调用的方法名字
     * @param parameters 调用的方法所需要的参数
     * @param parValues  调用方法的参数值
     * @return 调用的方法所返回的对象
     */
    public static Object invokeMethod(Object obj, Class clazz, String method,
                                      Class[] parameters, Object[] parValues) {
        Object oj = null;
        Method m = null;
        try {
            // getDeclaredMethod searches only this class but finds any access level; if it misses,
            // getMethod below finds public methods, inherited ones included. The first miss is
            // printed even when the second lookup succeeds.
            m = clazz.getDeclaredMethod(method, parameters);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (m == null) {
            try {
                m = clazz.getMethod(method, parameters);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        if (m != null) {
            // Opened unconditionally so private and package-level methods can be called; obj may
            // be null for a static method.
            m.setAccessible(true);
            try {
                oj = m.invoke(obj, parValues);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // The cause is what the called method threw. An ActivityNotFoundException is
                // rethrown as a new one carrying the wrapper's text; any other cause is printed
                // and the result stays null.
                Throwable targetException = e.getCause();
                if (targetException instanceof ActivityNotFoundException) {
                    /**
                     * 启动Activity未找到时抛出异常。
                     */
                    throw new ActivityNotFoundException(e.toString());
                } else {
                    e.printStackTrace();
                }
            }
        }
        // Null means the method returned null, returned void, or could not be found or called.
        return oj;
    }

    /**
     * 使用反射获得类中的成员变量，注意此函数会将Accessible设置为true
     *
     * @param obj           要调用方法的对象，为被装载的类对象
     * @param classFullName 包含完整路径的类名字
     * @param fieldName     要调用的变量名字
     * @return 调用类的类成员变量对象
     */
    public static Object getField(Object obj, String classFullName, String fieldName) {
        Object oj = null;
        Class c = null;
        try {
            c = loadClass(classFullName);
            oj = getField(obj, c, fieldName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return oj;
    }

    /**
     * 使用反射获得类中的成员变量，注意此函数会将Accessible设置为true
     *
     * @param obj       要调用方法的对象，为被装载的类对象
     * @param c         包含该变量的类对象
     * @param fieldName 要调用的变量名字
     * @return 调用类的类成员变量对象
     */
    public static Object getField(Object obj, Class c, String fieldName) {
        try {
            // Only fields declared on c itself are found here; for a static field Field.get
            // ignores obj.
            Field field = c.getDeclaredField(fieldName);

            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            return field.get(obj);
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (NoSuchFieldException e1) {
            try {
                // Searches one level up, the direct superclass only; a field declared higher than
                // that is not found and the result is null. A null superclass, for Object or an
                // interface, fails here and both traces are printed.
                Class sClass = c.getSuperclass();
                Field field = sClass.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (Exception e2) {
                e1.printStackTrace();
                e2.printStackTrace();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached after any caught failure.
        return null;
    }

    /**
     * 是用反射设置对象里面的成员变量的值
     *
     * @param obj           要调用方法的对象，为被装载的类对象
     * @param classFullName 包含完整路径的类名字
     * @param fieldName     要调用的变量名字
     * @param value         要设置的值
     */
    public static void setField(Object obj, String classFullName, String fieldName,
                                Object value) {
        Class c = null;
        try {
            c = loadClass(classFullName);
            // If the class cannot be loaded, the field is left untouched.
            setField(obj, c, fieldName, value);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 是用反射设置对象里面的成员变量的值
     *
     * @param obj       要调用方法的对象，为被装载的类对象
     * @param c         包含该变量的类对象
     * @param fieldName 要调用的变量名字
     * @param value     要设置的值
     */
    public static void setField(Object obj, Class c, String fieldName, Object value) {
        try {
            Field field = c.getDeclaredField(fieldName);
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            // Field.set unboxes a wrapper value for a primitive field; a value of the wrong type
            // throws IllegalArgumentException, which is caught below.
            field.set(obj, value);
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (NoSuchFieldException e1) {
            try {
                Class sClass = c.getSuperclass();
                Field field = sClass.getDeclaredField(fieldName);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                field.set(obj, value);
            } catch (Exception e2) {
                // Only the first lookup failure is printed; nothing is printed for the error from
                // the superclass attempt.
                e1.printStackTrace();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 找一个方法，没有设置可访问
     *
     * @param obj        要查找方法的对象
     * @param method     要查找的方法名字
     * @param parameters 方法的参数类型
     * @return 方法对象
     */
    public static Method findDeclaredMethod(Object obj, String method, Class[] parameters) {
        Method m = null;
        try {
            // Uses the runtime class of obj, so a method declared only in a superclass is not
            // found. The result is not made accessible, so a caller must call setAccessible before
            // invoking a private method.
            m = obj.getClass().getDeclaredMethod(method, parameters);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return m;
    }


}
