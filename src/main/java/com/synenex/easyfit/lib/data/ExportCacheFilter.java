/*
 * Narrows a directory listing to names starting with export_cache, whichever directory is being
 * listed.
 */
package com.synenex.easyfit.lib.data;

import java.io.File;
import java.io.FilenameFilter;

final class ExportCacheFilter implements FilenameFilter
{
	final UserSettings	settings;

	ExportCacheFilter( UserSettings settings )
	{
		this.settings = settings;
	}

	@Override
	public boolean accept( File dir, String name )
	{
		return name.startsWith( "export_cache" );
	}
}
