/*
 * Declares static native entry points, bound to the library named fc, which the static initializer
 * loads when the class is first used.
 */
package com.brisanix.ssz;

import android.content.res.AssetManager;

public class fc {
	public static native void init(int x, int y, String path, AssetManager am);
	public static native int step();
	public static native int controlFlags(int flags);
	public static native void input(int action);
	static {
		System.loadLibrary("fc");
	}
	public static native String shop(String o);
}
