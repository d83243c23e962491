package com.brilavio.smartcardio;

import com.brilavio.smartcardio.enumeration.TerminalType;

import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;

/**
 * Factory Class used by the client application developpers to get reference to the terminalFactory.
 * </P> Given the Android Or PC platform will return an object of the Right type
 */
public class TerminalFactory {

    /**
     * Returns the PC/SC adapter factory if available, otherwise the Android adapter factory, otherwise null.
     *
     * @return the default
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public static ITerminalFactory getDefault() throws InstantiationException, IllegalAccessException {
        Class<?> terminalFactoryClass;
        try {
            // The PC/SC adapter is tried first, so it wins when both adapters are on the
            // classpath.
            terminalFactoryClass = Class.forName("com.brilavio.smartcardio.pcscadapter.AdapterTerminalFactory");
        } catch (ClassNotFoundException e) {
            try {
                terminalFactoryClass = Class.forName("com.brilavio.smartcardio.androidadapter.AdapterTerminalFactory");
            } catch (ClassNotFoundException e1) {
                // Neither adapter present: callers must handle null.
                return null;
            }
        }
        final ITerminalFactory factory = (ITerminalFactory) terminalFactoryClass.newInstance();

        return factory;
    }

    /**
     * Handle Android and Windows.
     *
     * @param context context
     * @return the factory
     */

    public static ITerminalFactory getFactory(Object context) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {

        ITerminalFactory factory;
        Class<?> terminalFactoryClass;
        try {
            terminalFactoryClass = Class.forName("com.brilavio.smartcardio.pcscadapter.AdapterTerminalFactory");
            // The PC/SC adapter needs no context, so the context argument is ignored on that path.
            factory = (ITerminalFactory) terminalFactoryClass.newInstance();

        } catch (ClassNotFoundException e) {
            try {
                terminalFactoryClass = Class.forName("com.brilavio.smartcardio.androidadapter.AdapterTerminalFactory");
                // The Android adapter must have a public constructor taking Object, otherwise
                // NoSuchMethodException is thrown.
                factory =
                        (ITerminalFactory) terminalFactoryClass.getConstructor(Object.class).newInstance(context);

            } catch (ClassNotFoundException e1) {
                return null;
            }
        }

        return factory;
    }

    /**
     * Handle Android and Windows.
     *
     * @param context context
     * @param toBuild Enum listing the types of terminals (PCSC, or ANDROID)
     * @return the factory
     */

    public static ITerminalFactory getFactory(Object context, EnumSet<TerminalType> toBuild)
            throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {

        ITerminalFactory factory;
        Class<?> terminalFactoryClass;
        try {
            terminalFactoryClass = Class.forName("com.brilavio.smartcardio.pcscadapter.AdapterTerminalFactory");
            factory = (ITerminalFactory) terminalFactoryClass.newInstance();
            // The PC/SC adapter ignores the filter; only a warning is printed when the filter
            // lacks PCSC.
            if (!toBuild.contains(TerminalType.PCSC)) {
                System.out.println("Warning : Enum parameter is not taken into account");
            }

        } catch (ClassNotFoundException e) {
            try {
                terminalFactoryClass = Class.forName("com.brilavio.smartcardio.androidadapter.AdapterTerminalFactory");
                // Only the Android adapter receives the filter, through an (Object, EnumSet)
                // constructor.
                factory = (ITerminalFactory) terminalFactoryClass.getConstructor(Object.class, EnumSet.class)
                        .newInstance(context, toBuild);

            } catch (ClassNotFoundException e1) {
                return null;
            }
        }
        return factory;

    }
}
