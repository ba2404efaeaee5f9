/*
 * Drives Oppo sign-in and binding through OppoService and PaymentManager. Unity must receive 71
 * for login and 72 for bind, each followed by the granted code or by nothing. PaymentManager is a
 * singleton that drops a repeated sign-in within five seconds of lastOppoAuthTime. Each test
 * therefore clears the instance, and later() moves that time back between taps.
 */
package com.dorronex.xblliteracy;

import com.dorronex.xblliteracy.payment.PaymentManager;
import com.dorronex.xblliteracy.payment.listener.CallBackListener;
import com.dorronex.xblliteracy.service.OppoService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Oppo sign-in and binding answer Unity with the granted code, or empty when refused. */
public class OppoLoginTest extends AppTest {

    @Before
    public void freshPaymentManager() {
        // Clears the singleton so that a lastOppoAuthTime left by another test cannot throttle
        // this one.
        ReflectionHelpers.setStaticField(PaymentManager.class, "instance", null);
    }

    /** A user's next tap, past the five seconds in which a repeated sign-in is dropped (the app reads the wall clock). */
    private static void later() {
        PaymentManager manager = PaymentManager.getInstance();
        long last = ReflectionHelpers.getField(manager, "lastOppoAuthTime");
        // Moving the stored time back by 5000 ms makes the next call look five seconds later
        // without waiting on the wall clock.
        ReflectionHelpers.setField(manager, "lastOppoAuthTime", last - 5000);
    }

    @Test
    public void loginAndBindSendCodeOrEmpty() {
        launch(null);
        OppoService.sendOppoLogin();
        later();
        OppoService.sendOppoBind();
        later();
        // grantAuth sets the code that the following requests receive. Before any grant, the
        // request is refused and the message carries no code.
        com.norvomex.main.sdklibrary.oppo.OppoService.grantAuth("code-1");
        OppoService.sendOppoLogin();
        later();
        com.norvomex.main.sdklibrary.oppo.OppoService.grantAuth("code-2");
        OppoService.sendOppoBind();
        assertEquals(Arrays.asList("71$", "72$", "71$code-1", "72$code-2"), unity());
    }

    @Test
    public void loginOrBindHandsTheCodeOrTheRefusalToItsListener() {
        List<String> answers = new ArrayList<>();
        CallBackListener listener = new CallBackListener() {
            @Override
            public void onSuccess(String message) {
                answers.add("success " + message);
            }

            @Override
            public void onFail(String message) {
                answers.add("fail " + message);
            }
        };
        PaymentManager.getInstance().tryLoginOrBindOppo(app(), true, listener);
        later();
        com.norvomex.main.sdklibrary.oppo.OppoService.grantAuth("code-3");
        PaymentManager.getInstance().tryLoginOrBindOppo(app(), false, listener);
        // Without a grant the call ends in onFail with the refusal message; after grantAuth it
        // ends in onSuccess with the granted code.
        assertEquals(Arrays.asList("fail 授权失败", "success code-3"), answers);
    }
}
