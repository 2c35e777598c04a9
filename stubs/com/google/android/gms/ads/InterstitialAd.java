// Stand-in for the Google Mobile Ads interstitial (Play services), which no registry here serves:
// a type only, as the HUD keeps an unused field of it.
package com.google.android.gms.ads;

/**
 * Empty here, unlike the Play services class, which loads and shows ads.
 */
public class InterstitialAd {
}
