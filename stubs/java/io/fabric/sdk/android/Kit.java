// Stand-in for Fabric (io.fabric.sdk.android.Kit), for this build and its tests only.
package io.fabric.sdk.android;

public abstract class Kit {

    public abstract String getVersion();
}
