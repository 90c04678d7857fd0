/*
 * Adapts a PaintVideo view to the Display interface. It forwards play, stop and record calls to
 * that view once setView has supplied one, and until then those calls do nothing.
 */
package com.lansarix.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.lansarix.activity.MainActivity;

public class MyDisplay implements Display {

	private static final String TAG = "MyDisplay";
	private PaintVideo paintVideo = null;
	private Context mContext;

	public MyDisplay(Context context) {
		mContext = context;
	}

	public void retry() {
	}

	@Override
	public void play() {
		if (paintVideo != null) {
			// Each play installs a callback that, when the context is MainActivity, asks it to
			// check the connection, e.g. after the stream breaks and the view reports code 1.
			paintVideo.setErrorCallBack(new ErrorCallBack() {

				@Override
				public void run(int code) {
					if (mContext instanceof MainActivity) {
						((MainActivity) mContext).checkConnection();
					}
					else {
						Log.e(TAG, "error call fail,not a context is not MainActivity");
					}
				}
			});
			paintVideo.startThread();
		}

	}

	@Override
	public void stop() {
		if (paintVideo != null) {
			paintVideo.stopThread();
		}
	}

	@Override
	public void startRecord() {
		if (paintVideo != null) {
			paintVideo.startMakeVideo();
		}
	}

	@Override
	public void stopRecord() {
		if (paintVideo != null) {
			paintVideo.stopMakeVideo();
		}
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public boolean isPlay() {
		return false;
	}

	@Override
	public boolean isRecord() {
		return false;
	}

	@Override
	public void setView(final View view) {
		// Views of any other type are ignored, leaving the current one in place.
		if (view instanceof PaintVideo) {
			paintVideo = (PaintVideo) view;
			Log.d(TAG, "setView: ");
		}

	}

	@Override
	public void setErrorCallBack(ErrorCallBack back) {
		paintVideo.setErrorCallBack(back);
	}

	
}
