/*
 * Callback that receives a Task together with a Throwable raised for it.
 */
package com.valdevel.appcore.client;

public interface FailureHandler
{

	public void handleException(Task task, Throwable throwable);
}
