/*
 * A shared placeholder for unset String fields across the parameter classes. Its value is null.
 */
package com.teltario.socialnetwork.parameters;

public class ParameterConstants {
    public static final String PARAMETER_WITH_NO_USE_STRING = null;
}
