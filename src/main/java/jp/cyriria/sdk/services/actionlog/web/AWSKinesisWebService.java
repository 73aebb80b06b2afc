/*
 * Singleton service bean whose AWSHttpClient field is filled in by its generated subclass.
 */
package jp.cyriria.sdk.services.actionlog.web;

import jp.cyriria.sdk.models.internal.AWSCredential;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class AWSKinesisWebService {
    @Bean(AWSHttpClient.class)
    AWSHttpClient awsHttpClient;

    public void putRecords(AWSCredential credential, String streamName) {

    }
}
