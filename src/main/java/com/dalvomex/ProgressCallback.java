package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 *
 * 进度回调
 */
public abstract class ProgressCallback extends MLCallback<Integer> {
  private Integer maxProgressSoFar = 0;

  /**
   * Override this function with your desired callback.
   *
   * @param percentDone The progress from 0 to 100 of the operation.
   */
  public abstract void done(int percentDone);

  /**
   * Only a value strictly above the highest seen so far reaches done, so repeats and drops are
   * swallowed. Because the start value is 0, a report of 0 never reaches done.
   */
  @Override
  final void internalDone(Integer percentDone, MLException e) {
    // We filter buggy progress callbacks so that it would be increasing.
    if (percentDone > maxProgressSoFar) {
      maxProgressSoFar = percentDone;
      done(percentDone);
    }
  }
}
