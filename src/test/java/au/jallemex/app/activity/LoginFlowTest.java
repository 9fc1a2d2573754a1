package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.TestLogin;
import au.jallemex.app.app.MainApplication;

import org.junit.Test;

public class LoginFlowTest extends AppTestCase {

    @Test
    public void contractorLogsIn() {
        Activity hello = TestLogin.contractor();
        assertTrue(hello instanceof HelloActivity);
        assertEquals(TestLogin.CONTRACTOR, MainApplication.getLoginUser().getEmail());
    }
}
