/*
 * Exit codes the launcher accepts from the child process; RESTART makes it relaunch.
 */
package com.meltalor;

public interface ExitReturnCode {
  public static final int SUCCESS = 0;
  public static final int FAILURE = 61;
  public static final int RESTART = 62;

  public static final int[] AS_LIST = new int[]{SUCCESS, FAILURE, RESTART};
}
