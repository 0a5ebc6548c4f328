// Stand-in for Google Play Services' exception of that name, which no registry here serves.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
