package com.brinoren.iptv.standard;

/**
 * Error and info callbacks get the message, its kind and an extra value, and return a boolean.
 */
public interface ICMSLogin {
	public interface OnErrorListener {
		boolean onError(String msg, int what, int extra);
	}

	public interface OnPreparedListener {
		void onPrepared(String reply);
	}

	public interface OnInfoListener {
		boolean onInfo(String msg, int what, int extra);
	}

	public void setOnPreparedListener(OnPreparedListener l);

	public void setOnErrorListener(OnErrorListener l);

	public void setOnInfoListener(OnInfoListener l);


}
