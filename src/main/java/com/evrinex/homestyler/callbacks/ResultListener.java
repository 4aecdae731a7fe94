/*
 * Callback that receives an untyped result object and the action string naming the request that
 * produced it.
 */
package com.evrinex.homestyler.callbacks;

public interface ResultListener {

	public void setResult(Object result, String action);
}
