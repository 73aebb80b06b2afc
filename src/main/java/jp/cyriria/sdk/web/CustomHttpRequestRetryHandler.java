/*
 * Decides whether HttpClient sends a failed request again. A request is tried again only when the
 * error type allows it and the retry count is not used up, and there is a pause before each new
 * attempt.
 */
package jp.cyriria.sdk.web;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/**
 * 通信エラー時に、指定回数まで一定間隔を空けてリクエストを再送するリトライハンドラ.
 */
public class CustomHttpRequestRetryHandler implements HttpRequestRetryHandler {

    private final int maxRetries;
    private final int retrySleepTimeMS;

    public CustomHttpRequestRetryHandler(int maxRetries, int retrySleepTimeMS) {
        this.maxRetries = maxRetries;
        this.retrySleepTimeMS = retrySleepTimeMS;
    }

    /**
     * An unknown host or an SSL failure is not retried; other I/O errors are, up to maxRetries.
     */
    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // executionCount is 1 after the first failure, so maxRetries 3 allows up to four attempts
        // in all. An InterruptedIOException is not retried when the thread is interrupted.
        boolean retry = executionCount <= maxRetries
                && !(exception instanceof UnknownHostException)
                && !(exception instanceof SSLException)
                && !(exception instanceof InterruptedIOException && Thread.currentThread().isInterrupted());
        if (retry) {
            // The pause blocks the request's thread, and SystemClock.sleep keeps sleeping through
            // interrupts.
            SystemClock.sleep(retrySleepTimeMS);
        }
        return retry;
    }
}
