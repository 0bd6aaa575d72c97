package com.drabetro.testing;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;
import android.view.InflateException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix, not an app change: appcompat 23 builds its resources with the legacy constructor, so
 * drawables named by class load through the system class loader, which under Robolectric holds the
 * uninstrumented framework. Load them through the framework's own (instrumented) loader instead.
 */
@Implements(value = DrawableInflater.class, isInAndroidSdk = false)
public class ShadowDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) {
        try {
            return Class.forName(className, true, Drawable.class.getClassLoader())
                    .asSubclass(Drawable.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new InflateException("Class is not a Drawable " + className, e);
        }
    }
}
