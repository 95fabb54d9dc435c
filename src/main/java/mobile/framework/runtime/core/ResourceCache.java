package mobile.framework.runtime.core;

import java.util.Hashtable;

/**
 * The images that App.loadImage loaded, by path.
 */
public final class ResourceCache {

	static final Hashtable images = new Hashtable();

	/**
	 * Later loadImage calls read the images from the jar again.
	 */
	public static void clear() {
		images.clear();
	}
}
