// Stand-in for Google Play services' Status (the outcome of a call such as sign-out).
package com.google.android.gms.common.api;

public final class Status {
}
