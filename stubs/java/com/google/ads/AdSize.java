/*
 * Stand-in for the AdMob banner size, part of an ad service this project does not rebuild.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
