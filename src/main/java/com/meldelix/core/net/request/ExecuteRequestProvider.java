package com.meldelix.core.net.request;

import com.meldelix.lh.CurlExecute;
import com.meldelix.lh.CurlExecuteImpl;

/**
 * Provides the interface to get access to the current CurlExecute implementation.
 * Can also be used to switch between using an implementation or having CurlExecute set to null.
 *
 */
public class ExecuteRequestProvider {

    /**
     * Null whenever curl is disabled or setUseCurl has not been called yet, so callers of
     * GetCurlExecute must handle a null result.
     */
    private static CurlExecute mCurlExecute;

    /**
     * Sets whether or not to use curl. This will allow implementation of CurlExecute to be instantiated.
     *
     * @param use True to enable CurlExecute, false to disable.
     */
    public static void setUseCurl(boolean use) {
        if (use) {
            // Each call with true replaces any earlier instance with a new one.
            mCurlExecute = new CurlExecuteImpl();
        }
        else {
            mCurlExecute = null;
        }
    }

    /**
     * Retrieves the current value of CurlExecute.
     * This can be either implemented as the CurlExecuteImpl or null.
     *
     * @return CurlExecute Either the CurlExecute implementation or null.
     */
    public static CurlExecute GetCurlExecute() {
        return mCurlExecute;
    }

}
