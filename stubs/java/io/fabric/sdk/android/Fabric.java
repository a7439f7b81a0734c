// Stand-in for Fabric (io.fabric.sdk.android.Fabric), for this build and its tests only: it keeps
// the kits it is given, one per kit class.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static final Map<Class<? extends Kit>, Kit> kits = new HashMap<>();
    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kitsToAdd) {
        for (Kit kit : kitsToAdd) {
            kits.put(kit.getClass(), kit);
            Log.i("Fabric", "Initialized " + kit.getClass().getSimpleName() + " " + kit.getVersion());
        }
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }

    // null when Fabric.with has not registered a kit of that class.
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        return type.cast(kits.get(type));
    }
}
