// Stand-in for com.squareup.duktape:duktape-android's Duktape, whose engine is a native library the
// JVM cannot load. It hands the same calls on to Mozilla Rhino (org.mozilla:rhino), interpreted,
// with only the standard objects (no access to Java classes from scripts). As in duktape-android,
// values cross as boolean, int, double, String or null.
package com.squareup.duktape;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.io.Closeable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class Duktape implements Closeable {

    private ScriptableObject scope;

    private Duktape() {
        Context cx = enter();
        try {
            scope = cx.initSafeStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static Duktape create() {
        return new Duktape();
    }

    public synchronized Object evaluate(String script) {
        Context cx = enter();
        try {
            return toJava(cx.evaluateString(scope, script, "?", 1, null), Object.class);
        } finally {
            Context.exit();
        }
    }

    /** Makes each method of type callable from JavaScript as name.method(...). */
    public synchronized <T> void set(String name, Class<T> type, final T object) {
        NativeObject global = new NativeObject();
        // Every public method of type is bound, including those inherited from Object, and a later
        // overload of the same name replaces an earlier one; duktape-android binds only interfaces
        // and throws for other types and for overloaded methods.
        for (final Method method : type.getMethods()) {
            global.put(method.getName(), global, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] javaArgs = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        javaArgs[i] = toJava(i < args.length ? args[i] : null, types[i]);
                    }
                    try {
                        Object result = method.invoke(object, javaArgs);
                        return method.getReturnType() == void.class ? Undefined.instance : Context.javaToJS(result, scope);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw Context.throwAsScriptRuntimeEx(e);
                    }
                }
            });
        }
        ScriptableObject.putProperty(scope, name, global);
    }

    /** A Java view of the global JavaScript object name: each call runs name.method(...). */
    public synchronized <T> T get(final String name, final Class<T> type) {
        Object global = ScriptableObject.getProperty(scope, name);
        if (!(global instanceof Scriptable)) {
            throw new IllegalArgumentException("A global JavaScript object called " + name + " was not found");
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                synchronized (Duktape.this) {
                    Context cx = enter();
                    try {
                        Object[] jsArgs = args == null ? new Object[0] : args;
                        for (int i = 0; i < jsArgs.length; i++) {
                            jsArgs[i] = Context.javaToJS(jsArgs[i], scope);
                        }
                        Scriptable target = (Scriptable) ScriptableObject.getProperty(scope, name);
                        return toJava(ScriptableObject.callMethod(cx, target, method.getName(), jsArgs),
                                method.getReturnType());
                    } finally {
                        Context.exit();
                    }
                }
            }
        }));
    }

    @Override
    public synchronized void close() {
        scope = null;
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    private static Object toJava(Object value, Class<?> type) {
        if (type == void.class) {
            return null;
        }
        if (value == null || value == Undefined.instance) {
            if (type == boolean.class) {
                return false;
            }
            if (type == int.class) {
                return 0;
            }
            return type == double.class ? 0.0 : null;
        }
        if (type == String.class) {
            return Context.toString(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Context.toBoolean(value);
        }
        if (type == int.class || type == Integer.class) {
            return (int) Context.toNumber(value);
        }
        if (type == double.class || type == Double.class) {
            return Context.toNumber(value);
        }
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return Context.toString(value);
    }
}
