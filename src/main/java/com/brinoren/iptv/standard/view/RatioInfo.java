package com.brinoren.iptv.standard.view;

/**
 * Picture ratio. The first four are cycled by index (app.ratio); ORIGIN is only used by the soft decoder's view.
 */
public enum RatioInfo {
	Auto, R169, R43, FULLSCREEN, ORIGIN
}
