/*
 * Application subclass whose startup only defers to the SDK base class's onCreate.
 */
package org.cocos2dx.lua;

import com.ck.sdk.CKApplication;

public class CmgameApplication extends CKApplication
{

    public void onCreate()
    {
        super.onCreate();
    }
}
