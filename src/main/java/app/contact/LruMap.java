/*
 * Bounded LinkedHashMap in access order that drops its least recently accessed entry once a put
 * pushes the size above maxSize.
 */
package app.contact;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap extends LinkedHashMap {

	private int maxSize = 0;

	public LruMap(int intialMaxSize) {
		super(intialMaxSize, 0.75f, true);
		maxSize = intialMaxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		return this.size() > maxSize;
	}

}
