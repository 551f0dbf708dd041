// Stand-in for Google Play services' GoogleApiClient, which no registry here serves: only declared by the app.
package com.google.android.gms.common.api;

/**
 * Declares nothing, unlike Play services' class with connect and disconnect.
 */
public abstract class GoogleApiClient {
}
