/*
 * Notified when an NFC tag is discovered; the tag is not passed.
 */
package com.brilavio.smartcardio.callback;

/**
* Callback interface
*/
public interface ICallbackNfcManager {
    void onTagDiscovered();
}
