/*
 * Keeps the smartcard list from the first successful scan in a static field and returns that same
 * list on every later call.
 */
package com.brilavio.smartcards;

import com.brilavio.exception.GenericServiceException;
import com.brilavio.exception.SmartCardException;
import com.brilavio.smartcardio.ICardTerminals;

import java.util.ArrayList;

public abstract class SmartcardList {

    private static ArrayList<ISmartcard> smartcards = null;

    /**
     * Once the list is cached, later ict arguments are ignored. A failed scan leaves the field
     * null, so the next call scans again.
     */
    public static ArrayList<ISmartcard> getInstance(ICardTerminals ict) throws SmartCardException {
        if (smartcards == null) {
            try {
                smartcards = SmartcardFactory.getSmartcards(ict);
            } catch (GenericServiceException e) {
                e.printStackTrace();
                throw new SmartCardException("Fail to return list of available smartcards", e);
            }
        }
        return smartcards;
    }


}
