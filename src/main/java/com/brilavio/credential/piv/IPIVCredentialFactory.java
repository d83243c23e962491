/*
 * Builds a label-keyed map of credentials from a raw CHV container byte array.
 */
package com.brilavio.credential.piv;

import com.brilavio.credential.Credential;

import java.util.concurrent.ConcurrentHashMap;

public interface IPIVCredentialFactory {
    ConcurrentHashMap<String, Credential> getCredentialList(byte[] ChvContainerValue);
}
