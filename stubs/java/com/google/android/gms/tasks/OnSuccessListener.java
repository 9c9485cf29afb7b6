/* Stand-in for the Play Services task success listener, written for VxOcr. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
