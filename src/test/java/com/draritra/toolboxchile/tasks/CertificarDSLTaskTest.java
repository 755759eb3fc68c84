/*
 * Runs CertificarDSLTask from a fresh activity with a chosen broker timeout and records what its
 * callback returns. Three cases are covered: a refusal from the server, no answer in time, and a
 * broker error. RxJava hooks force the timing or the failure, and each is cleared in a finally
 * block so later tests run without it.
 */
package com.draritra.toolboxchile.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ConnectException;

import rx.Observable;
import rx.observers.SafeSubscriber;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** J1's request: what Certificar gets back when the server refuses and when it does not answer in time. */
@RunWith(RobolectricTestRunner.class)
public class CertificarDSLTaskTest {

    /**
     * The timeout is set on Globales before the task starts. The code is written last, so waiting
     * for it also ensures data and message are set.
     */
    private Object[] certify(int timeOutSeconds) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ((Globales) activity.getApplication()).setTimeOutMQ(timeOutSeconds);
        Object[] result = new Object[3];
        new CertificarDSLTask(activity, "0", "0").execute((code, data, message) -> {
            result[1] = data;
            result[2] = message;
            result[0] = code;
        });
        Await.until(() -> result[0] != null);
        return result;
    }

    @Test
    public void refusedCertificationReportsTheServersCodeAndNoRows() {
        Object[] result = certify(60);
        // A refusal reports neither "0" nor "-1", the code the broker-error case gets. It also
        // returns no rows and a non-empty message.
        assertNotEquals("0", result[0]);
        assertNotEquals("-1", result[0]);
        assertNull(result[1]);
        assertFalse(((String) result[2]).isEmpty());
    }

    @Test
    public void noAnswerInTimeAuthorisesWithObservation() {
        // The zero-second timer runs where it is set, before the request leaves, so no reply can win.
        RxJavaHooks.setOnComputationScheduler(scheduler -> Schedulers.immediate());
        Object[] result;
        try {
            result = certify(0);
        } finally {
            RxJavaHooks.setOnComputationScheduler(null);
        }
        // The timeout outcome is code "-2", with a message that authorises with an observation.
        assertEquals("-2", result[0]);
        assertTrue((String) result[2], ((String) result[2]).contains("Se autoriza con observación"));
    }

    @Test
    public void brokerFailureBeforeAnyReplyEndsWithAnErrorAndClosesTheDialog() {
        // The request fails at the broker (not a timeout): only this task's subscription gets the error.
        RxJavaHooks.setOnObservableStart((observable, onSubscribe) -> (Observable.OnSubscribe<Object>) subscriber -> {
            if (subscriber instanceof SafeSubscriber
                    && ((SafeSubscriber<?>) subscriber).getActual().getClass().getName().startsWith(CertificarDSLTask.class.getName())) {
                subscriber.onError(new ConnectException("broker unreachable"));
            } else {
                onSubscribe.call(subscriber);
            }
        });
        Object[] result;
        try {
            result = certify(60);
        } finally {
            RxJavaHooks.setOnObservableStart(null);
        }
        // The broker error gives "-1", no data, the app's network-failure string, and a progress
        // dialog that is no longer showing.
        assertEquals("-1", result[0]);
        assertNull(result[1]);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_network_connection_failed), result[2]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
