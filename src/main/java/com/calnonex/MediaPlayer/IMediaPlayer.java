/*
 * Callback contract for a player: prepared, error and info listeners, the last two given two
 * integer codes and returning a boolean.
 */
package com.calnonex.MediaPlayer;

public interface IMediaPlayer {

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	void setOnPreparedListener(OnPreparedListener l);

	void setOnErrorListener(OnErrorListener l);

	void setOnInfoListener(OnInfoListener l);
}
