/* Stand-in for the Play Services task failure listener, written for VxOcr. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
