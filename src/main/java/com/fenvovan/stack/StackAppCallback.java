/*
 * Wraps a native callback object as a Java object that native code can call back into, and that
 * subclasses override to receive stack events. swigCPtr holds the native address, and swigCMemOwn
 * records whether Java must free it. Each event method calls the plain native version when the
 * object is exactly StackAppCallback. For a subclass it calls the SwigExplicitStackAppCallback
 * variant instead, and a subclass reaches that variant through super.
 */
package com.fenvovan.stack;

/**
 * Java side of a native callback object. Native code calls the SwigDirector_ methods in
 * fenvovanUAJNI, and those dispatch to a subclass's overrides.
 */
public class StackAppCallback {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected StackAppCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StackAppCallback obj) {
    // A null callback becomes pointer 0 on the native side.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    // When the object is collected, the native object is freed only if Java still owns it.
    delete();
  }

  public synchronized void delete() {
    // Zeroing the pointer makes repeated delete calls do nothing. Ownership is cleared before the
    // native delete, so that delete runs at most once.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        fenvovanUAJNI.delete_StackAppCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Ownership is cleared first, so disconnecting drops the pointer without freeing the native
    // object.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    // After this, delete and finalize no longer free the native object.
    fenvovanUAJNI.StackAppCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    fenvovanUAJNI.StackAppCallback_change_ownership(this, swigCPtr, true);
  }

  public void onStarted(String msg) {
    if (getClass() == StackAppCallback.class) fenvovanUAJNI.StackAppCallback_onStarted(swigCPtr, this, msg); else fenvovanUAJNI.StackAppCallback_onStartedSwigExplicitStackAppCallback(swigCPtr, this, msg);
  }

  public void onStopped(int restart) {
    if (getClass() == StackAppCallback.class) fenvovanUAJNI.StackAppCallback_onStopped(swigCPtr, this, restart); else fenvovanUAJNI.StackAppCallback_onStoppedSwigExplicitStackAppCallback(swigCPtr, this, restart);
  }

  public void onRegCallback(int status, int isExpire, String data) {
    if (getClass() == StackAppCallback.class) fenvovanUAJNI.StackAppCallback_onRegCallback(swigCPtr, this, status, isExpire, data); else fenvovanUAJNI.StackAppCallback_onRegCallbackSwigExplicitStackAppCallback(swigCPtr, this, status, isExpire, data);
  }

  public void onCallCallback(int call_state, int status, String data) {
    if (getClass() == StackAppCallback.class) fenvovanUAJNI.StackAppCallback_onCallCallback(swigCPtr, this, call_state, status, data); else fenvovanUAJNI.StackAppCallback_onCallCallbackSwigExplicitStackAppCallback(swigCPtr, this, call_state, status, data);
  }

  public void onFetchCallback(int state, String outbound, String sipIp, String balUrl, String header, String footer, String dp) {
    if (getClass() == StackAppCallback.class) fenvovanUAJNI.StackAppCallback_onFetchCallback(swigCPtr, this, state, outbound, sipIp, balUrl, header, footer, dp); else fenvovanUAJNI.StackAppCallback_onFetchCallbackSwigExplicitStackAppCallback(swigCPtr, this, state, outbound, sipIp, balUrl, header, footer, dp);
  }

  public void stackLogging(int level, String data) {
    if (getClass() == StackAppCallback.class) fenvovanUAJNI.StackAppCallback_stackLogging(swigCPtr, this, level, data); else fenvovanUAJNI.StackAppCallback_stackLoggingSwigExplicitStackAppCallback(swigCPtr, this, level, data);
  }

  public StackAppCallback() {
    // The native object is created owned by Java, then linked to this Java instance with
    // weak_global set to true.
    this(fenvovanUAJNI.new_StackAppCallback(), true);
    fenvovanUAJNI.StackAppCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
