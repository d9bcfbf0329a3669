package com.talrivex.walkithll;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Map tiles from the tile server. The base URL carries one %s slot for the image format and three
 * %d slots for the zoom level and the tile's x and y.
 */
public class DrawliveTileSource extends OnlineTileSourceBase {

	public DrawliveTileSource(String name, ResourceProxy.string resourceId, int zoomMinLevel,
			int zoomMaxLevel, int tileSizePixels, String imageFormat, String... baseUrl) {
		super(name, resourceId, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFormat, baseUrl);
	}

	@Override
	public String getTileURLString(MapTile tile) {
		return String.format(getBaseUrl(), mImageFilenameEnding, tile.getZoomLevel(), tile.getX(), tile.getY());
	}
}
