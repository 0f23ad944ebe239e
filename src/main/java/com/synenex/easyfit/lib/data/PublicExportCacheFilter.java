/*
 * Narrows a directory listing to names starting with export_cache, whatever folder the listing
 * comes from.
 */
package com.synenex.easyfit.lib.data;

import java.io.File;
import java.io.FilenameFilter;

final class PublicExportCacheFilter implements FilenameFilter
{
	final UserSettings	settings;

	PublicExportCacheFilter( UserSettings settings )
	{
		this.settings = settings;
	}

	@Override
	public boolean accept( File dir, String name )
	{
		return name.startsWith( "export_cache" );
	}
}
