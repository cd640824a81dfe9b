package com.brinoren.iptv.standard;

/**
 * Error and info callbacks get the reply with its sequence and class id, and return a boolean.
 */
public interface ICMSLogin {
	public interface OnErrorListener {
		boolean onError(String reply, int sequence, int clsId);
	}

	public interface OnPreparedListener {
		void onPrepared(String reply);
	}

	public interface OnInfoListener {
		boolean onInfo(String reply, int sequence, int clsId);
	}

	public void setOnPreparedListener(OnPreparedListener l);

	public void setOnErrorListener(OnErrorListener l);

	public void setOnInfoListener(OnInfoListener l);


}
