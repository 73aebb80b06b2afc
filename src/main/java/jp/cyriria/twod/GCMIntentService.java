/*
 * Push-notification service that returns no big-picture image for any notification payload.
 */
package jp.cyriria.twod;

import android.graphics.Bitmap;

import jp.cyriria.sdk.services.CyririaGCMIntentService;

import org.json.JSONObject;

public class GCMIntentService extends CyririaGCMIntentService {

	@Override
	protected Bitmap getBigpictureImage(JSONObject payload) {
		return null;
	}
}
