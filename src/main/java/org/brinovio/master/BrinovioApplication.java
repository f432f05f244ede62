package org.brinovio.master;

import android.app.Application;

/**
 * 应用基类
 */
public class BrinovioApplication extends Application {
}
