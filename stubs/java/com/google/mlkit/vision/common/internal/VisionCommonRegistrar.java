/*
 * Stand-in for ML Kit's vision-common component registrar, written for VxOcr, which only creates it and
 * passes it to MlKitContext.initializeIfNeeded. The stand-in recognizer needs no components.
 */
package com.google.mlkit.vision.common.internal;

import com.google.firebase.components.ComponentRegistrar;

public class VisionCommonRegistrar implements ComponentRegistrar {
}
