package com.brinovio.lib;

/**
 * Class for loading native libaries.  Children classes can allow for libraries
 * to be loaded from other location than standard library paths. Classes that
 * override this class should also ensure that they have the correct
 * permissions for loading native libaries
 *
 */
public interface BrinovioLibLoader {
    /**
     * Load the given library
     * @param libName System name of library to load (lib___name___.so)
     * @throws UnsatisfiedLinkError
     * @throws SecurityException
     * @see java.lang.System#loadLibrary(String)
     */
    public void loadLibrary(final String libName) throws UnsatisfiedLinkError, SecurityException;
};
