package com.cytalor.platform;

/**
 * The navigation's tab pages: the same web page under the title bar as PlatformMainActivity.
 */
public class TabActivity extends PlatformMainActivity {
}
