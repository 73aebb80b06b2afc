/*
 * Checks and records a user's age verification through the web AgeVerificationService, keyed by
 * the platform guid. verify maps the lookup to three handler outcomes: verified with the model,
 * not verified when the server reports NOT_FOUND, or failure. register validates the birth month
 * locally and only calls the server when it matches "yyyy-MM"; otherwise the handler receives an
 * invalid-parameters error naming the birthmonth field.
 */
package jp.cyriria.sdk.services;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

import jp.cyriria.sdk.models.AgeVerification;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.services.interfaces.IAgeVerificationService;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class AgeVerificationService implements IAgeVerificationService {
	private static final String TAG = "AgeVerificationService";

	@Bean(Platform.class)
	IPlatform platform;

	@Bean
	jp.cyriria.sdk.web.services.AgeVerificationService ageVerificationService;

	@Override
	public void verify(final AgeVerificationHandler handler) {
		// The guid is read at call time, so the lookup uses whatever guid the platform holds when
		// verify is called.
		ageVerificationService.get(platform.getGuid(), new ModelHttpResponseHandler<AgeVerification>() {
			@Override
			public void onSuccess(AgeVerification model) {
				Log.i(TAG, "verify is successful");
				handler.onVerified(model);
			}

			@Override
			public void onFailure(SYError error) {
				// Error code NOT_FOUND is reported as "not verified"; every other failure, including
				// a null error, goes to onFailure.
				if (error != null && error.getCode() == ApplicationError.NOT_FOUND) {
					handler.onNotVerified();
				} else {
					handler.onFailure(error);
				}
			}
		});
	}

	@Override
	public void register(String birthmonth, final ModelHttpResponseHandler<AgeVerification> responseHandler) {
		if (checkBirthmonthFormat(birthmonth)) {
			// The response handler is passed through, so server success and failure reach the
			// caller directly.
			ageVerificationService.create(platform.getGuid(), birthmonth, responseHandler);
		} else {
			JSONObject payload = ApplicationError.generatePayload("birthmonth", "birthmonth format is invalid! it should be \"yyyy-MM\"");
			responseHandler.onFailure(ApplicationError.invalidParametersError(payload));
		}
	}

	@SuppressLint("SimpleDateFormat")
	private boolean checkBirthmonthFormat(String birthmonth) {
		// Strict: a month out of range or trailing text fails; null throws and yields false.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		sdf.setLenient(false);
		try {
			ParsePosition position = new ParsePosition(0);
			// Example: "2020-05" parses and ends at index 7, equal to its length, so it passes;
			// "2020-05x" also stops at 7 but its length is 8, so it fails.
			return sdf.parse(birthmonth, position) != null && position.getIndex() == birthmonth.length();
		} catch (Exception e) {
			return false;
		}
	}
}
