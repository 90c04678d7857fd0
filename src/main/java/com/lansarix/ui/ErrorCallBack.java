package com.lansarix.ui;

/**
 * Receives an error code. PaintVideo passes 1 when the stream socket fails.
 */
public interface ErrorCallBack {
	public void run(int code); //some error
}
