/*
 * Reads the file named by R.string.webViewHtmlWrapperAssetName from the assets of a plain
 * Application and expects its text to contain the "%@" placeholder. An asset name that does not
 * exist must give null, not an exception.
 */
package com.meldenor.a.v5.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;

import com.meldenor.a.viewer.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AssetsUtilsTest {

	@Test
	public void questionWrapperIsReadFromAssetsAndAMissingAssetIsNull() {
		Context context = RuntimeEnvironment.getApplication();
		String wrapper = AssetsUtils.getStringFromAssets(context.getString(R.string.webViewHtmlWrapperAssetName), context);
		assertTrue(wrapper.contains("%@"));
		assertNull(AssetsUtils.getStringFromAssets("no-such-asset.html", context));
	}
}
