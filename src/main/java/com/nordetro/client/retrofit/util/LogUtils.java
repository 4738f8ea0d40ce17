/*
 * Static wrappers around android.util.Log. The one-argument variants take their tag from the
 * calling class by reading the current stack trace. The print variants also append the caller's
 * location in the form "at Class.method(File:line)". The private helpers assume a fixed call
 * depth, so they only give correct results when called directly from one of the public methods
 * here.
 */
package com.nordetro.client.retrofit.util;

import android.util.Log;

public final class LogUtils {

  // 调试输出级别
  public static final int DEBUG_LEVEL = 0;

  public static final boolean DEBUG_SYSOUT = false;

  private LogUtils() {
    // Throwing here blocks instantiation even through reflection.
    throw new Error("Do not need instantiate!");
  }

  public static void v(Object obj) {
    // A null argument is logged as the text "obj == null" instead of causing a
    // NullPointerException.
    String text = (obj != null) ? obj.toString() : "obj == null";
    Log.v(getClassName(), text);
  }

  public static void d(Object obj) {
    String text = (obj != null) ? obj.toString() : "obj == null";
    Log.d(getClassName(), text);
  }

  public static void i(Object obj) {
    String text = (obj != null) ? obj.toString() : "obj == null";
    Log.i(getClassName(), text);
  }

  public static void w(Object obj) {
    String text = (obj != null) ? obj.toString() : "obj == null";
    Log.w(getClassName(), text);
  }

  public static void e(Object obj) {
    String text = (obj != null) ? obj.toString() : "obj == null";
    Log.e(getClassName(), text);
  }

  public static void wtf(Object obj) {
    String text = (obj != null) ? obj.toString() : "obj == null";
    Log.wtf(getClassName(), text);
  }

  public static void v(String name, String text) {
    Log.v(name, text);
  }

  public static void d(String name, String text) {
    Log.d(name, text);
  }

  public static void i(String name, String text) {
    Log.i(name, text);
  }

  public static void w(String name, String text) {
    Log.w(name, text);
  }

  public static void e(String name, String text) {
    Log.e(name, text);
  }

  public static void wtf(String name, String text) {
    Log.wtf(name, text);
  }

  public static void print() {
    Log.v(getClassName(), callMethodAndLine());
  }

  public static void print(Object obj) {
    String className = getClassName();
    String callMethodAndLine = callMethodAndLine();
    // The padding separates the message from the location. A null obj prints a " ##" marker in
    // place of the message.
    Log.d(className, (obj != null) ? (obj.toString() + "                    ----    " + callMethodAndLine) : (" ##                 ----    " + callMethodAndLine));
  }

  public static void printError(Object obj) {
    String className = getClassName();
    String callMethodAndLine = callMethodAndLine();
    Log.e(className, (obj != null) ? (obj.toString() + "                    ----    " + callMethodAndLine) : (" ##                     ----    " + callMethodAndLine));
  }

  public static void printCallHierarchy() {
    Log.v(getClassName(), callMethodAndLine() + getCallHierarchy());
  }

  public static void printMyLog(Object obj) {
    String callMethodAndLine = callMethodAndLine();
    // Uses the fixed tag "MYLOG" so that these lines can be filtered apart from class-tagged
    // output.
    Log.d("MYLOG", (obj != null) ? (obj.toString() + "                    ----    " + callMethodAndLine) : (" ##                 ----    " + callMethodAndLine));
  }

  private static String getCallHierarchy() {
    String result = "";
    StackTraceElement[] trace = (new Exception()).getStackTrace();
    // Starts at 2 to skip the frames of this method and printCallHierarchy. Each remaining frame
    // is appended as "\r\tClass.method():line".
    for (int i = 2; i < trace.length; i++) {
      result += "\r\t" + trace[i].getClassName() + "." +
        trace[i].getMethodName() + "():" +
        trace[i].getLineNumber();
    }
    return result;
  }

  private static String getClassName() {
    String result = "";
    // Frame 0 is this method, frame 1 is the public LogUtils method, and frame 2 is its caller.
    // Calling this helper one level deeper would return a LogUtils frame instead.
    StackTraceElement thisMethodStack = (new Exception()).getStackTrace()[2];
    result = thisMethodStack.getClassName();
    return result;
  }

  private static String callMethodAndLine() {
    String result = "at ";
    StackTraceElement thisMethodStack = new Exception().getStackTrace()[2];
    result += thisMethodStack.getClassName() + ".";
    result += thisMethodStack.getMethodName();
    result += "(" + thisMethodStack.getFileName();
    result += ":" + thisMethodStack.getLineNumber() + ")  ";
    return result;
  }

}
