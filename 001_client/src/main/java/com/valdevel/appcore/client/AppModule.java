/*
 * Hook run after a module is created; AppLoader's login path calls it.
 */
package com.valdevel.appcore.client;

public interface AppModule
{
	void onModuleLoaded();
}
