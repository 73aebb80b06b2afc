/*
 * Exchanges a web identity token for temporary role credentials from the STS service.
 * getCredentail builds the query URL, posts it through the shared AWSHttpClient and returns at
 * once, and the outcome arrives later in one of two Volley callbacks. The success path flattens
 * the XML reply into tokens, copies four credential fields into a JSONObject and wraps it in an
 * AWSCredential. Parse, network and HTTP failures all end in onFailure instead.
 */
package jp.cyriria.sdk.services.actionlog.web;

import android.util.Log;
import android.util.Xml;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.cyriria.sdk.services.Platform_;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.AWSCredential;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Singleton scope: the generated AWSCredentailWebService_ subclass creates one instance and
 * injects awsHttpClient.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AWSCredentailWebService {
    @Bean(AWSHttpClient.class)
    AWSHttpClient awsHttpClient;

    public void getCredentail(String identityId, String identityToken,
                              String roleArn, final ModelHttpResponseHandler<AWSCredential> responseHandler) {
        // The base URL comes from Platform_.withServerUrl applied to the https STS host, and the
        // query string is appended to it below.
        String path = Platform_.getInstance_(awsHttpClient.context).withServerUrl(AWSHttpClient.awsProtocol + AWSHttpClient.stsDomain);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Action", "AssumeRoleWithWebIdentity");
        parameters.put("Version", "2011-06-15");
        parameters.put("RoleArn", roleArn);
        parameters.put("RoleSessionName", "Android-Provider");
        parameters.put("WebIdentityToken", identityToken);
        // mapToQueryString adds a leading ? and a trailing &, as in
        // ?Action=AssumeRoleWithWebIdentity&...&. Parameter order follows HashMap iteration and is
        // not fixed.
        path = path + AWSHttpClient.mapToQueryString(parameters);

        Response.Listener<String> volleyListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Every parser event becomes one token: start tags as Start-tag-Name, end tags as
                // End-tag-Name, and text nodes as their raw text, including whitespace between
                // tags.
                ArrayList<String> responseStrList = new ArrayList<String>();
                JSONObject jsonObj = new JSONObject();

                try {
                    XmlPullParser xmlPullParser = Xml.newPullParser();

                    xmlPullParser.setInput(new StringReader(response));

                    int eventType = xmlPullParser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_DOCUMENT) {
                            Log.d("XmlPullParserSample", "Start document");
                        } else if (eventType == XmlPullParser.END_DOCUMENT) {
                            Log.d("XmlPullParserSample", "End document");
                        } else if (eventType == XmlPullParser.START_TAG) {
                            responseStrList.add("Start-tag-" + xmlPullParser.getName());
                        } else if (eventType == XmlPullParser.END_TAG) {
                            responseStrList.add("End-tag-" + xmlPullParser.getName());
                        } else if (eventType == XmlPullParser.TEXT) {
                            responseStrList.add(xmlPullParser.getText());
                        }
                        eventType = xmlPullParser.next();
                    }
                    // A field's value is the token right after its start tag, such as the text
                    // following Start-tag-AccessKeyId. In well-formed XML each start tag is
                    // followed at least by its end tag, so i + 1 stays in range.
                    for (int i = 0; i < responseStrList.size(); i++) {
                        if (responseStrList.get(i).equals("Start-tag-SessionToken")) {
                            jsonObj.put("SessionToken", responseStrList.get(i + 1));
                        } else if (responseStrList.get(i).equals("Start-tag-SecretAccessKey")) {
                            jsonObj.put("SecretAccessKey", responseStrList.get(i + 1));
                        } else if (responseStrList.get(i).equals("Start-tag-Expiration")) {
                            jsonObj.put("Expiration", responseStrList.get(i + 1));
                        } else if (responseStrList.get(i).equals("Start-tag-AccessKeyId")) {
                            jsonObj.put("AccessKeyId", responseStrList.get(i + 1));
                        }
                    }
                    // jsonObj holds only the keys found in the reply, and AWSCredential receives
                    // it as it is.
                    AWSCredential model = new AWSCredential(jsonObj);
                    responseHandler.onSuccess(model);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    responseHandler.onFailure(ApplicationError
                            .invalidModelError(e, jsonObj));
                } catch (IOException e) {
                    e.printStackTrace();
                    responseHandler.onFailure(ApplicationError
                            .invalidModelError(e, jsonObj));
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseHandler.onFailure(ApplicationError
                            .invalidModelError(e, jsonObj));
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError networkError) {
                // When the error carries a response body, the body text becomes the message.
                // Otherwise the original error is kept and its message may be null, hence the
                // fallback string.
                VolleyError volleyError = AWSHttpClient.parseVolleyError(networkError);
                String s = volleyError.getMessage() == null ? "volley unknown error"
                        : volleyError.getMessage();
                // Every network or HTTP failure is reported with the same code, NETWORK_ERROR.
                SYError error = new SYError(ApplicationError.NETWORK_ERROR, s, null);
                responseHandler.onFailure(error);

            }
        };
        // All parameters travel in the URL, so no parameter map is passed, and the reply body
        // reaches volleyListener as a String.
        awsHttpClient.postXml(path, null, volleyListener, errorListener);
    }
}
