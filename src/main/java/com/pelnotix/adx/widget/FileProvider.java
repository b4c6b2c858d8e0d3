/*
 * Subclasses the support-library FileProvider unchanged, giving the app a separately named
 * provider class.
 */
package com.pelnotix.adx.widget;

public class FileProvider extends android.support.v4.content.FileProvider {
}
