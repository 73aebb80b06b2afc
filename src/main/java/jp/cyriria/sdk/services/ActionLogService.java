/*
 * Public facade for action logging. Every method forwards its arguments unchanged to the injected
 * IActionLogCoreService singleton, so sessions, user id, boot, taps and custom events all reach
 * the same core instance and its stored log. It holds no state of its own apart from the context
 * and that reference.
 */
package jp.cyriria.sdk.services;

import android.content.Context;

import java.util.HashMap;

import jp.cyriria.sdk.services.interfaces.IActionLogCoreService;
import jp.cyriria.sdk.services.interfaces.IActionLogService;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@SuppressWarnings("unused")
@EBean(scope = EBean.Scope.Singleton)
public class ActionLogService implements IActionLogService{
	@RootContext protected Context context;
	@Bean(ActionLogCoreService.class)
	IActionLogCoreService coreService;
	
	@Override
	public void startSession() {
		coreService.startSession();
	}

	@Override
	public void endSession() {
		coreService.endSession();
	}

	@Override
	public void setUserId(String userId) {
		coreService.setUserId(userId);
	}

	@Override
	public void logBoot() {
		coreService.logBoot();
	}

	@Override
	public void logTap(String src, String dst) {
		coreService.logTap(src, dst);
	}

    @Override
    public void logEvent(String type, HashMap<String, String> parameters) {
        coreService.logEvent(type, parameters);
    }
}
