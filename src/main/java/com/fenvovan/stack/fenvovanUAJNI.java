/*
 * Declares the native entry points and the static methods that native code calls to reach Java.
 * Stack operations are used by fenvovanUA, and the new, delete, connect and ownership methods
 * serve StackAppCallback. Each event has two native methods: the plain one and the
 * SwigExplicitStackAppCallback one. Each SwigDirector_ method calls the matching method on jself,
 * so a subclass override such as MyCallback's runs. The static block runs swig_module_init when
 * the class is first used, so the native library has to be loaded before then.
 */
package com.fenvovan.stack;

public class fenvovanUAJNI {
  /**
   * Arguments are named by position, so jarg1 is the first parameter. Types and order must match
   * the native side exactly.
   */
  public final static native int stackStart(String jarg1, int jarg2);
  public final static native void stackDestroy();
  public final static native int stackRestart(String jarg1, int jarg2);
  public final static native int makeCall(String jarg1, String jarg2, String jarg3);
  public final static native int hangupCall();
  public final static native int is_active_call();
  public final static native int unRegisterAccount();
  public final static native void mute(boolean jarg1);
  public final static native int registerAccount(String jarg1, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6);
  /**
   * jarg1 is the native address and jarg1_ is the Java object of the same callback.
   */
  public final static native void setCallbackObject(long jarg1, StackAppCallback jarg1_);
  public final static native int fetchOpcode(String jarg1, String jarg2);
  public final static native long new_StackAppCallback();
  public final static native void delete_StackAppCallback(long jarg1);
  /**
   * cptr and mem_own come from the callback's own fields when it is built.
   */
  public final static native void StackAppCallback_director_connect(StackAppCallback obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * StackAppCallback passes true to take ownership for Java and false to release it.
   */
  public final static native void StackAppCallback_change_ownership(StackAppCallback obj, long cptr, boolean take_or_release);
  public final static native void StackAppCallback_onStarted(long cptr, StackAppCallback jarg1_, String jarg2);
  public final static native void StackAppCallback_onStartedSwigExplicitStackAppCallback(long cptr, StackAppCallback jarg1_, String jarg2);
  public final static native void StackAppCallback_onStopped(long cptr, StackAppCallback jarg1_, int jarg2);
  public final static native void StackAppCallback_onStoppedSwigExplicitStackAppCallback(long cptr, StackAppCallback jarg1_, int jarg2);
  public final static native void StackAppCallback_onRegCallback(long cptr, StackAppCallback jarg1_, int jarg2, int jarg3, String jarg4);
  public final static native void StackAppCallback_onRegCallbackSwigExplicitStackAppCallback(long cptr, StackAppCallback jarg1_, int jarg2, int jarg3, String jarg4);
  public final static native void StackAppCallback_onCallCallback(long cptr, StackAppCallback jarg1_, int jarg2, int jarg3, String jarg4);
  public final static native void StackAppCallback_onCallCallbackSwigExplicitStackAppCallback(long cptr, StackAppCallback jarg1_, int jarg2, int jarg3, String jarg4);
  public final static native void StackAppCallback_onFetchCallback(long cptr, StackAppCallback jarg1_, int jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, String jarg8);
  public final static native void StackAppCallback_onFetchCallbackSwigExplicitStackAppCallback(long cptr, StackAppCallback jarg1_, int jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, String jarg8);
  public final static native void StackAppCallback_stackLogging(long cptr, StackAppCallback jarg1_, int jarg2, String jarg3);
  public final static native void StackAppCallback_stackLoggingSwigExplicitStackAppCallback(long cptr, StackAppCallback jarg1_, int jarg2, String jarg3);
  /**
   * Native code calls this with the registered Java callback. Virtual dispatch on jself runs the
   * subclass override, for example MyCallback.onStarted.
   */
  public final static void SwigDirector_StackAppCallback_onStarted(StackAppCallback jself, String msg) {
    jself.onStarted(msg);
  }

  public final static void SwigDirector_StackAppCallback_onStopped(StackAppCallback jself, int restart) {
    jself.onStopped(restart);
  }

  /**
   * For MyCallback, this leads to the STATUS_RETURN update and a "REG" broadcast.
   */
  public final static void SwigDirector_StackAppCallback_onRegCallback(StackAppCallback jself, int status, int isExpire, String data) {
    jself.onRegCallback(status, isExpire, data);
  }

  public final static void SwigDirector_StackAppCallback_onCallCallback(StackAppCallback jself, int call_state, int status, String data) {
    jself.onCallCallback(call_state, status, data);
  }

  /**
   * The seven values reach the override unchanged, and MyCallback puts them into the "udpresponse"
   * JSON.
   */
  public final static void SwigDirector_StackAppCallback_onFetchCallback(StackAppCallback jself, int state, String outbound, String sipIp, String balUrl, String header, String footer, String dp) {
    jself.onFetchCallback(state, outbound, sipIp, balUrl, header, footer, dp);
  }

  public final static void SwigDirector_StackAppCallback_stackLogging(StackAppCallback jself, int level, String data) {
    jself.stackLogging(level, data);
  }

  /**
   * Called only from the static block below, once per class load.
   */
  private final static native void swig_module_init();
  static {
    swig_module_init();
  }
}
