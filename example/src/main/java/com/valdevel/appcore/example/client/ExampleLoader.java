package com.valdevel.appcore.example.client;

import com.valdevel.appcore.client.AppLoader;
import com.valdevel.appcore.client.LoginModule;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.user.client.Window;

/**
 * The example's entry point: the library shows the login page or, for a signed-in user, loads
 * the main module.
 */
public class ExampleLoader extends AppLoader {

  @Override
  protected void loadModules() {
    GWT.runAsync(new RunAsyncCallback() {
      @Override
      public void onFailure(Throwable reason) {
        Window.alert(reason.getMessage());
      }

      @Override
      public void onSuccess() {
        new ExampleMainModule().onModuleLoaded();
      }
    });
  }

  @Override
  protected LoginModule createLoginModule() {
    return new ExampleLoginModule();
  }
}
