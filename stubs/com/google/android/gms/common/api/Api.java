// Stand-in for Google Play services' Api: only a token naming an API (LocationServices.API) that
// GoogleApiClient.Builder.addApiIfAvailable takes.
package com.google.android.gms.common.api;

public final class Api {
}
