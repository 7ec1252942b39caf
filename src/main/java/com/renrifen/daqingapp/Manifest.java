/*
 * Holds the app's custom message permission name as a string constant.
 */
package com.renrifen.daqingapp;

public final class Manifest
{
    public static final class permission
    {
        public static final String JPUSH_MESSAGE = "com.renrifen.daqingapp.permission.JPUSH_MESSAGE";
    }
}
