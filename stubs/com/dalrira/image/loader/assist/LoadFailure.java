/*
 * Stand-in (not part of the product): the image loader's failure report (see ImageLoaderCore); its callers read
 * nothing from it.
 */
package com.dalrira.image.loader.assist;

public class LoadFailure {
}
