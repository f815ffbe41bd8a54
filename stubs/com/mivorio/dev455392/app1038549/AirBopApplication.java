/*
 * Stand-in for the AirBop push-messaging base application, which no registry serves: a plain
 * Application (no push service is reached).
 */
package com.mivorio.dev455392.app1038549;

import android.app.Application;

public class AirBopApplication extends Application
{
}
