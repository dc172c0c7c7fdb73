/*
 * A pair of callbacks, signalling that a task has started and that it has ended.
 */
package com.zalrelin.masterlibrary.interfaces;

public interface OnSPTaskProgress
{
    void onSPTaskStarted();
    void onSPTaskEnded();
}
