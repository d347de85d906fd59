// Stand-in for Google Maps (CameraUpdate): a renderer, not rebuilt.
package com.google.android.gms.maps;

public class CameraUpdate {
}
