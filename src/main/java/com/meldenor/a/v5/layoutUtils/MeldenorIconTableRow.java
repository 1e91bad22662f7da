/*
 * Table row that adds no behaviour to TableRow. Both constructors pass straight through, and the
 * two-argument one serves inflation from XML.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;

public class MeldenorIconTableRow extends TableRow
{
	public MeldenorIconTableRow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MeldenorIconTableRow(Context context)
	{
		super(context);
	}

}
