/*
 * Callback told the old and new session id whenever PapayaThread sets one.
 */
package com.jalvedex.base;

public interface SessionIdDelegate {
	public void onSessionIdUpdated(String oldSessionId, String newSessionId);
}
