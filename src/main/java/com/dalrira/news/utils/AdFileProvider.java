package com.dalrira.news.utils;

import android.support.v4.content.FileProvider;

/**
 * <pre>
 *     description: empty subclass of {@link FileProvider} but give unique class name
 * </pre>
 */
public class AdFileProvider extends FileProvider {
}
