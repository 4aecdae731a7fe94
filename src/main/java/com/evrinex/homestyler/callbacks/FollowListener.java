package com.evrinex.homestyler.callbacks;

/**
 * A screen with a follow button, told by the follow request when the server has answered.
 */
public interface FollowListener {

	public void resetFollowButton();

	public void refreshFollowState();
}
