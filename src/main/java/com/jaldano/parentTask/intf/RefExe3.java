/*
 * Callback that gets a loaded bitmap; when AsyncImage or AsyncThumbnail holds one, the result goes
 * to it instead of an ImageView.
 */
package com.jaldano.parentTask.intf;

import android.graphics.Bitmap;

public interface RefExe3 {
	void exec(Bitmap bitmap);
}
