package org.daltalia.runtime.parameter;

import java.util.Date;

/** Turns values into strings for the web client. */
public final class ParameterHelper
{
    /**
     * A date as an ISO-8601 string.
     * @param value the value.
     * @return the string.
     */
    public static String valueToString(Date value)
    {
        return value.toInstant().toString();
    }
}
