package com.weibo.net;

/**
 * Stand-in for the Weibo sign-in SDK (stubs/, see README): TODO.
 */
public class Weibo {

	public static Weibo getInstance() {
		return null; // TODO
	}

	public void setAccessToken(Object token) {
		// TODO
	}
}
