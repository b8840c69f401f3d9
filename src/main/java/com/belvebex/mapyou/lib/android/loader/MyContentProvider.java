/*
 * Adds nothing to the ActiveAndroid ContentProvider; all behavior is inherited.
 */
package com.belvebex.mapyou.lib.android.loader;

import com.activeandroid.content.ContentProvider;

public class MyContentProvider extends ContentProvider {

}
