// Stand-in for Google Play services' KeepForSdk annotation.
package com.google.android.gms.common.annotation;

public @interface KeepForSdk {
}
