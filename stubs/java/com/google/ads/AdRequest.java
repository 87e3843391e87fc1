/*
 * Stand-in for an AdMob ad request, part of an ad service this project does not rebuild.
 */
package com.google.ads;

public class AdRequest {
}
