package com.dorronex.xblliteracy;

import com.dorronex.xblliteracy.service.OppoService;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Job 14: Oppo sign-in and binding answer Unity with the granted code, or empty when refused. */
public class OppoLoginTest extends AppTest {

    @Test
    public void loginAndBindSendCodeOrEmpty() {
        launch(null);
        OppoService.sendOppoLogin();
        OppoService.sendOppoBind();
        com.norvomex.main.sdklibrary.oppo.OppoService.grantAuth("code-1");
        OppoService.sendOppoLogin();
        com.norvomex.main.sdklibrary.oppo.OppoService.grantAuth("code-2");
        OppoService.sendOppoBind();
        assertEquals(Arrays.asList("71$", "72$", "71$code-1", "72$code-2"), unity());
    }
}
