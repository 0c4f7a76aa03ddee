// Stand-in for an internal value type of the Google Mobile Ads SDK (the name
// com.google.android.gms.internal.ads.Parameter is the one the recovered code uses; the SDK is not
// rebuilt here): only the type is named, as a map value.
package com.google.android.gms.internal.ads;

public final class Parameter {
}
