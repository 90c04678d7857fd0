package com.lansarix.ui;

import android.view.View;

/**
 * View control contract: setView supplies the view, play/stop drive playback and
 * startRecord/stopRecord drive recording.
 */
public interface Display {
	public void play(); // start play video
	public void destroy();
	public void stop(); // stop play video
	public void startRecord(); // start record
	public void stopRecord(); // stop record
	public void setView(final View view); // set the display view
	public boolean isPlay();
	public boolean isRecord();
	public void setErrorCallBack(ErrorCallBack call); // set error call back
	public void retry();
}
