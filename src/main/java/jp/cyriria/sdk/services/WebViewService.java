/*
 * Starts WebViewActivity through intents that carry a call code, either a URL or raw data, the
 * allowed service types and whether the page may be closed. Closing is requested by posting a
 * WebViewCloseEvent with the same call code on the inherited event bus. The bean is shared as a
 * singleton, and its context is injected as the root context.
 */
package jp.cyriria.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.cyriria.sdk.activities.WebViewActivity;
import jp.cyriria.sdk.events.WebViewCloseEvent;
import jp.cyriria.sdk.models.internal.ServiceType;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class WebViewService
  extends Service
{
  private static final String TAG = "WebViewService";
  @RootContext
  Context context;
  
  public void open(int callCode, String url, int[] serviceTypes)
  {
    Log.i("WebViewService", "open:" + url);
    // Defaults canClose to true.
    open(callCode, url, serviceTypes, true);
  }
  
  public void open(int callCode, String url, int[] serviceTypes, boolean canClose)
  {
    Intent intent = new Intent(this.context, WebViewActivity.class);
    // NEW_TASK is required because the injected context may be the application context, and
    // starting an activity from a non-Activity context without this flag throws.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("identifier", callCode);
    intent.putExtra("url", url);
    intent.putExtra("services", serviceTypes);
    intent.putExtra("canClose", canClose);
    this.context.startActivity(intent);
  }
  
  public void openWithData(int callCode, String data)
  {
    Intent intent = new Intent(this.context, WebViewActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
    intent.putExtra("identifier", callCode);
    intent.putExtra("data", data);
    intent.putExtra("services", new int[] { ServiceType.WebView });
    intent.putExtra("canClose", true);
    
    this.context.startActivity(intent);
    
    Log.v("WebViewService", "data: " + data);
  }
  
  public void close(int callCode)
  {
    // The call code lets the receiver close only the page opened with that same identifier.
    this.eventBus.post(new WebViewCloseEvent(callCode));
  }
}
