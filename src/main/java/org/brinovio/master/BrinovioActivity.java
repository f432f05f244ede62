/*
 * Injects views into annotated fields after each setContentView overload, searching the window's
 * decor view. initInjectedView walks the activity's class chain and assigns findViewById results
 * to @ViewInject fields. Where click names a method, it attaches a listener that invokes that
 * method reflectively with the clicked view.
 */
package org.brinovio.master;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.brinovio.master.annotation.view.ViewInject;

/**
 * Activity 基类: setContentView 之后注入 @ViewInject 字段, 并绑定其 click 方法
 */
public class BrinovioActivity extends FragmentActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Calling setContentView again reinjects every field against the new content.
        initInjectedView(this, getWindow().getDecorView());
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initInjectedView(this, getWindow().getDecorView());
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initInjectedView(this, getWindow().getDecorView());
    }

    /**
     * 注入 target 中带 @ViewInject 的字段
     */
    private static void initInjectedView(final Object target, View root) {
        // Walks from the runtime class up to, but not including, Object, so annotated fields
        // declared in base activities are injected too.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                View view = root.findViewById(inject.id());
                try {
                    field.setAccessible(true);
                    // Assigned even when the id is not found, which leaves the field null.
                    field.set(target, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (view != null && !inject.click().isEmpty()) {
                    // Resolved at injection time, so a missing method throws IllegalStateException
                    // when the layout is set rather than on the first tap.
                    final Method method = findClickMethod(target.getClass(), inject.click());
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                method.invoke(target, v);
                            } catch (Exception e) {
                                // Unwraps InvocationTargetException to the handler's own exception
                                // before rethrowing it unchecked.
                                throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                            }
                        }
                    });
                }
            }
        }
    }

    private static Method findClickMethod(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                // Matches by name with exactly one View parameter, checking the subclass first,
                // and makes private methods callable.
                Method m = c.getDeclaredMethod(name, View.class);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new IllegalStateException("no method " + name + "(View)");
    }
}
