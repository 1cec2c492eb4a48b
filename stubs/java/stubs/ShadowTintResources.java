/*
 * Host glue for Robolectric, named in src/test/resources/robolectric.properties: AppCompat wraps
 * each activity's Resources in TintResources, built with the public Resources constructor, which
 * takes the JVM's system class loader. On a device that loader holds the framework; in Robolectric
 * it does not, so framework drawables named by class (the ProgressDialog's spinner) fail to inflate.
 * This shadow gives the wrapper the class loader of the Resources that it wraps.
 */
package stubs;

import android.content.Context;
import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

@Implements(className = "android.support.v7.widget.TintResources", isInAndroidSdk = false)
public class ShadowTintResources extends ShadowResources {

    @RealObject
    private Resources mRealResources;

    @Implementation
    protected void __constructor__(Context context, Resources resources) {
        ReflectionHelpers.setField(mRealResources, "mContextRef", new WeakReference<>(context));
        ReflectionHelpers.setField(Resources.class, mRealResources, "mClassLoader", resources.getClassLoader());
    }
}
