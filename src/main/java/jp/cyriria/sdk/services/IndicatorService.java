/*
 * Keeps at most one progress dialog showing a localized loading text. openLoadingIndicator first
 * dismisses and drops any existing dialog, then shows a new one bound to the passed context.
 * closeLoadingIndicator dismisses and forgets it, and does nothing when none is open.
 */
package jp.cyriria.sdk.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import jp.cyriria.sdkcore.utilities.DynR;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class IndicatorService extends Service
{
    @RootContext
    protected Context context;

    protected ProgressDialog dialog;

    private static final String TAG = "IndicatorService";

    public void openLoadingIndicator(Context context, boolean isCancelable) {
        Log.d(TAG, "openLoadingIndicator");
        if (this.dialog != null) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            this.dialog = null;
        }

        // The passed context, not the root context, owns the dialog, so it needs to be one that
        // can show windows.
        this.dialog = new ProgressDialog(context);
        this.dialog.setMessage(context.getString(DynR.string(context, "loadingIndicatorText")));
        this.dialog.setCancelable(isCancelable);
        this.dialog.show();
    }

    public void closeLoadingIndicator() {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

}
