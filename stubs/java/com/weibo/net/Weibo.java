// Stand-in for the Weibo sign-in SDK (stubs/, see README): only its instance and access token.
package com.weibo.net;

/**
 * The app only signs out of Weibo, so this is the SDK's single instance holding the access token.
 */
public class Weibo {
	private static final Weibo instance = new Weibo();
	private Object accessToken;

	public static Weibo getInstance() {
		return instance;
	}

	public void setAccessToken(Object token) {
		accessToken = token;
	}
}
