/*
 * Handles inherit codes for the current user by forwarding to InheritCodesService, with the guid
 * read from Platform on each call. createWithPassword passes only a password to the create call,
 * while updatePassword also sends the existing code. Replies reach only the callback, and neither
 * method checks its arguments.
 */
package jp.cyriria.sdk.services;

import android.util.Log;

import jp.cyriria.sdk.models.InheritCode;
import jp.cyriria.sdk.services.interfaces.IInheritCodeService;
import jp.cyriria.sdk.services.interfaces.IPlatform;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;
import jp.cyriria.sdk.web.services.InheritCodesService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class InheritCodeService implements IInheritCodeService {
    private static final String TAG = "InheritCode";

    @Bean(Platform.class)
    IPlatform platform;

    @Bean
    protected InheritCodesService inheritCodesService;

    @Override
    public void createWithPassword(String password, ModelHttpResponseHandler<InheritCode> callback)
    {
        Log.i(TAG, "createWithPassword");

        inheritCodesService.create(platform.getGuid(), password, callback);
    }

    @Override
    public void updatePassword(String inheritCode, String password, ModelHttpResponseHandler<InheritCode> callback)
    {
        Log.i(TAG, "resetPassword");

        inheritCodesService.update(platform.getGuid(), inheritCode, password, callback);
    }
}
