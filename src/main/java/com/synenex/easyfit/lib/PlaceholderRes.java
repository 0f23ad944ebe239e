/*
 * An empty final class; it declares no fields or methods.
 */
package com.synenex.easyfit.lib;

public final class PlaceholderRes
{
}
