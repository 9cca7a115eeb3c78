/*
 * Activity subclass whose constructor creates a Handler, a class name string and a map, and keeps
 * none of them.
 */
package com.jaldano.parentTask.activity.notepad;

import android.app.Activity;
import android.os.Handler;

import java.util.HashMap;

public class BitmapCache extends Activity
{
  public BitmapCache()
  {
    new Handler();
    getClass().getSimpleName();
    new HashMap<String, String>();
  }
}
