/*
 * Stand-in for ML Kit's common component registrar, written for VxOcr, which only creates it and
 * passes it to MlKitContext.initializeIfNeeded. The stand-in recognizer needs no components.
 */
package com.google.mlkit.common.internal;

import com.google.firebase.components.ComponentRegistrar;

public class CommonComponentRegistrar implements ComponentRegistrar {
}
