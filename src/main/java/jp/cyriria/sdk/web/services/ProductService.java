/*
 * Retrieves product listings over HTTP through the injected client. Two endpoints are offered: the
 * public product list and the full product list. For each, one overload sends a GET with a raw
 * JSON handler. The other wraps a ListHttpResponseHandler in an adapter that builds a ModelList of
 * Product from the response, then delegates to the raw overload.
 */
package jp.cyriria.sdk.web.services;

import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.Product;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.models.internal.ApplicationError;
import jp.cyriria.sdk.web.CustomJsonHttpResponseHandler;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.IHttpClient;
import jp.cyriria.sdk.web.ListHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONObject;

/**
 * 商品情報
 */
@EBean(scope = EBean.Scope.Singleton)
public class ProductService {
	
    // インジェクション
    @Bean(HttpClient.class)
    protected IHttpClient client;
	
	/**
	 * 商品情報を取得します。お客様に公開されている商品情報一覧が取得できます。<API>
	 * @param responseHandler
	 */
	public void search(
		CustomJsonHttpResponseHandler responseHandler)
	{
        // Plain GET with no parameters; the result goes straight to the raw handler.
        String path = "/v1/products";
	    this.client.get(null, path, null, null, responseHandler);
	}

	/**
	 * 商品情報を取得します。お客様に公開されている商品情報一覧が取得できます。<API>
	 * @param responseHandler
	 */
	public void searchAll(
		CustomJsonHttpResponseHandler responseHandler)
	{
	    // Same request shape as search, but against the separate all-products path.
	    String path = "/v1/allproducts";
	    this.client.get(null, path, null, null, responseHandler);
	}
	
	/**
	 * お客様アカウントに紐づく商品情報を取得します。<API>
	 * @param responseHandler
	 */
	public void search(
		final ListHttpResponseHandler<Product> responseHandler)
	{
		// The adapter turns the JSON response into a ModelList<Product>, built from the whole
		// response object with Product as the element type.
		CustomJsonHttpResponseHandler internalHandler = 
			new CustomJsonHttpResponseHandler() 
		{
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    ModelList<Product> list = 
						new ModelList<Product>(Product.class, response);
					
                    responseHandler.onSuccess(list);
                } 
                catch (Exception e) {
                    // A response that cannot be parsed into the list is reported as an
                    // invalid-model ApplicationError carrying the response.
                    e.printStackTrace();
                    responseHandler.onFailure(
						ApplicationError.invalidModelError(e, response));
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                // Request failures reach the caller as an SYError holding the throwable and any
                // JSON body.
                responseHandler.onFailure(new SYError(throwable, response));
            }
        };
	    
		// Resolves to the raw search overload, because internalHandler is statically a
		// CustomJsonHttpResponseHandler.
		search(internalHandler);
	}

	/**
	 * お客様アカウントに紐づく商品情報を取得します。<API>
	 * @param responseHandler
	 */
	public void searchAll(
		final ListHttpResponseHandler<Product> responseHandler)
	{
		// Same list adapter as the typed search, used for the all-products endpoint.
		CustomJsonHttpResponseHandler internalHandler = 
			new CustomJsonHttpResponseHandler() 
		{
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    ModelList<Product> list = 
						new ModelList<Product>(Product.class, response);
					
                    responseHandler.onSuccess(list);
                } 
                catch (Exception e) {
                    e.printStackTrace();
                    responseHandler.onFailure(
						ApplicationError.invalidModelError(e, response));
                }
            }

            @Override
            public void onFailure(Throwable throwable, JSONObject response) {
                responseHandler.onFailure(new SYError(throwable, response));
            }
        };
		
		// Delegates to the raw searchAll overload, which issues the GET to the all-products path.
		searchAll(internalHandler);
	}	
}
