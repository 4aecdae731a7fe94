package com.evrinex.homestyler.callbacks;

/**
 * Reacts to login and logout events.
 */
public interface LoginListener {

	/**
	 * Executes when a login event detected.
	 */
	public void handleLogin();

	/**
	 * Executes when a logout event detected.
	 */
	public void handleLogout();
}
