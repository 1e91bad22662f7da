/*
 * Holds the refreshable interface, a single refresh call callers can make on a view.
 */
package com.meldenor.a.v5.layoutUtils;

public class Refreshable {

	public interface refreshable {
		public void refresh();
	}
}
