/*
 * Hosts an OpenGL ES 2.0 surface that is its own renderer: a size change sends width, height,
 * files directory and assets to fc.init, each frame calls fc.step, and each touch action goes to
 * fc.input. A nonzero step result shows mProgressLayout and zero hides it.
 */
package com.brisanix.ssz;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GL2JNIView extends GLSurfaceView implements GLSurfaceView.Renderer {
	public View mProgressLayout;
	AssetManager mAssets;
	GL2JNIActivity mActivity;
	int mProgressVisibility = View.VISIBLE;

	public GL2JNIView(Context context, AssetManager am, GL2JNIActivity activity) {
		super(context);
		mAssets = am;
		mActivity = activity;
		setEGLContextClientVersion(2);
		setRenderer(this);
	}

	@Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}
	@Override public void onSurfaceChanged(GL10 gl, int width, int height) {
		fc.init(width, height, getContext().getFilesDir().getAbsolutePath(), mAssets);
	}
	@Override public void onDrawFrame(GL10 gl) {
		final int visibility = fc.step() != 0 ? View.VISIBLE : View.GONE;
		// Renderer callbacks run off the UI thread, so only a change is posted there; since the
		// field starts VISIBLE, nonzero steps post nothing.
		if (visibility == mProgressVisibility) return;
		mProgressVisibility = visibility;
		mActivity.runOnUiThread(new Runnable() {
			@Override public void run() {
				mProgressLayout.setVisibility(visibility);
			}
		});
	}
	@Override public boolean onTouchEvent(MotionEvent event) {
		fc.input(event.getAction());
		return true;
	}
}
