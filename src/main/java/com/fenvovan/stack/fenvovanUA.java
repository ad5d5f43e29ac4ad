/*
 * Every method is a one-line forward, so the argument order here must match fenvovanUAJNI. For
 * example, registerAccount passes username, password, domain, proxy, opcode and callerid in that
 * order.
 */
package com.fenvovan.stack;

/**
 * Static wrapper over fenvovanUAJNI. Native return codes are passed through unchanged.
 */
public class fenvovanUA {
  public static int stackStart(String useragent, int ptime) {
    return fenvovanUAJNI.stackStart(useragent, ptime);
  }

  public static void stackDestroy() {
    fenvovanUAJNI.stackDestroy();
  }

  public static int stackRestart(String useragent, int ptime) {
    return fenvovanUAJNI.stackRestart(useragent, ptime);
  }

  public static int makeCall(String pUri, String opcode, String mparam) {
    return fenvovanUAJNI.makeCall(pUri, opcode, mparam);
  }

  public static int hangupCall() {
    return fenvovanUAJNI.hangupCall();
  }

  public static int is_active_call() {
    return fenvovanUAJNI.is_active_call();
  }

  public static int unRegisterAccount() {
    return fenvovanUAJNI.unRegisterAccount();
  }

  public static void mute(boolean isMute) {
    fenvovanUAJNI.mute(isMute);
  }

  public static int registerAccount(String username, String password, String domain, String proxy, String opcode, String callerid) {
    return fenvovanUAJNI.registerAccount(username, password, domain, proxy, opcode, callerid);
  }

  public static void setCallbackObject(StackAppCallback callback) {
    // Passes the pointer and the Java object for the same callback. A null callback sends pointer
    // 0 through getCPtr.
    fenvovanUAJNI.setCallbackObject(StackAppCallback.getCPtr(callback), callback);
  }

  public static int fetchOpcode(String fetch_ip, String opcode) {
    return fenvovanUAJNI.fetchOpcode(fetch_ip, opcode);
  }

}
