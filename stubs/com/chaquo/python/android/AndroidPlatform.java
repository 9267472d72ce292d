// Stand-in for Chaquopy's AndroidPlatform (Chaquopy's runtime can't run here): a Python.Platform
// built from a Context.
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

public class AndroidPlatform implements Python.Platform {
    public AndroidPlatform(Context context) {}
}
