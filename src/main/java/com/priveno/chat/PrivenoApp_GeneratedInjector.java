/*
 * Declares the hook that an injecting component uses to fill PrivenoApp's fields.
 */
package com.priveno.chat;

public interface PrivenoApp_GeneratedInjector {
  void injectPrivenoApp(PrivenoApp privenoApp);
}
