/*
 * Host stand-in for android.app.NativeActivity under Robolectric, which runs NativeActivity's Java
 * but not its native loader. It runs Activity.onCreate, then does the loader's part: the library
 * named by the manifest's android.app.lib_name, found on java.library.path, gets its
 * ANativeActivity_onCreate called through nativeloader.c. onDestroy calls the library's
 * callbacks->onDestroy, then Activity's teardown. This shadow also stands for Activity's onDestroy,
 * which is why that teardown is ShadowActivity's. Nothing more: no window, surface or input queue.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject NativeActivity nativeActivity;
    long handle;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
        String name;
        try {
            // Missing lib_name meta-data ends in a NullPointerException in this stub, whereas
            // Android's NativeActivity falls back to the library "main"; android.app.func_name is
            // never read here.
            name = nativeActivity.getPackageManager()
                    .getActivityInfo(nativeActivity.getComponentName(), PackageManager.GET_META_DATA)
                    .metaData.getString(NativeActivity.META_DATA_LIB_NAME);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
            File lib = new File(dir, System.mapLibraryName(name));
            if (lib.isFile()) {
                System.loadLibrary("nativeloader");
                handle = start(lib.getAbsolutePath(), nativeActivity);
                return;
            }
        }
        // Android's NativeActivity throws IllegalArgumentException when it cannot find the
        // library, not UnsatisfiedLinkError.
        throw new UnsatisfiedLinkError(name + " is not on java.library.path");
    }

    @Implementation
    protected void onDestroy() {
        stop(handle);
        handle = 0;
        super.onDestroy();
    }

    static native long start(String path, Object activity);

    static native void stop(long handle);

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
