/*
 * Base for view builders, keeping the context and the inflater their build methods use.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.LayoutInflater;

public class ViewBuilder {

	protected Context context;
	protected LayoutInflater inflater;
	
	public ViewBuilder(Context c, LayoutInflater inflater) {
		this.context = c;
		this.inflater = inflater;
	}
}
