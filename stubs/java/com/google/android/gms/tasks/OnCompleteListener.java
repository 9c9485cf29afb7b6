/* Stand-in for the Play Services task completion listener, written for VxOcr. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
