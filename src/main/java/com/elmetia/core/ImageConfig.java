package com.elmetia.core;

/**
 * Sizes in pixels the images are asked from the server in, and the JPEG quality of uploads.
 */
public class ImageConfig {
	public static final int avatarSize = 180;
	public static final int iconSize = 120;
	public static final int SMALL_ICON_SIZE = 60;
	public static final int LIST_SIZE = 120;
	public static final int THUMB_SIZE = 240;
	public static final int imageSize = 480;
	public static final int coverWidth = 720;
	/**
	 * 720 by 405 is a 16:9 cover.
	 */
	public static final int coverHeight = 405;
	public static final int photoWidth = 1280;
	public static final int photoHeight = 1280;
	/**
	 * JPEG quality is on a 0 to 100 scale.
	 */
	public static final int jpegQuality = 80;
}
