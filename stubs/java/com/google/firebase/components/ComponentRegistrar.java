/*
 * Stand-in for Firebase's component registrar type, written for VxOcr, which only builds a list of
 * registrars and hands it to MlKitContext. It has no members because nothing calls any.
 */
package com.google.firebase.components;

public interface ComponentRegistrar {
}
