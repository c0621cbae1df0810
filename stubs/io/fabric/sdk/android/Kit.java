// Stand-in for the Fabric kit base class that Crashlytics extends; not the vendor's code.
package io.fabric.sdk.android;

public abstract class Kit {
}
