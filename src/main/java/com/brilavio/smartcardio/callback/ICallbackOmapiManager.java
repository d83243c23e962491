/*
 * Notified once an OMAPI reader has connected; takes no arguments.
 */
package com.brilavio.smartcardio.callback;

/**
* Callback interface
*/
public interface ICallbackOmapiManager {
    void onReaderConnected();
}
