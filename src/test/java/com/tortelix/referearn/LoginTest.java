package com.tortelix.referearn;

import static com.tortelix.referearn.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.tortelix.referearn.login.ForgotPwdActivity;
import com.tortelix.referearn.login.LoginActiviy;
import com.tortelix.referearn.login.SignUpActivity;
import com.tortelix.referearn.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LoginActiviy login;

    @Before
    public void start() throws Exception {
        backend();
        login = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActiviy.class);
    }

    private void logIn(String email, String password) {
        type(login, R.id.edtEmail, email);
        type(login, R.id.edtPwd, password);
        click(login, R.id.btnLogin);
    }

    @Test
    public void logsInAndOpensProducts() throws Exception {
        logIn(register("Acme"), "secret");
        await(login::isFinishing);
        next(login, MainActivity.class);
        assertEquals("Acme Person", login.getSharedPreferences("com.tortelix.referearn", 0).getString(CONSTANT.PREF_USER_NAME, ""));
    }

    @Test
    public void checksEmptyFieldsThenTheEmailFormat() {
        EditText email = login.findViewById(R.id.edtEmail);
        EditText password = login.findViewById(R.id.edtPwd);
        logIn("", "");
        assertEquals("Enter Email-id", email.getError().toString());
        logIn("someone@acme.example", "");
        assertEquals("Enter Password", password.getError().toString());
        logIn("someone", "secret");
        assertEquals("Enter valid email id", email.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        logIn(register("Acme"), "wrong");
        awaitToast("Invalid email or password");
        assertFalse(login.isFinishing());
    }

    /** Opens the sign-up screen from the login screen and fills all but the password. */
    private SignUpActivity signUp(String email) {
        click(login, R.id.txtSignUp);
        SignUpActivity signUp = next(login, SignUpActivity.class);
        type(signUp, R.id.edtCompanyName, "Globex");
        type(signUp, R.id.edtUserName, "Hank");
        type(signUp, R.id.edtUserMobile, "9876543210");
        type(signUp, R.id.edtUserEmail, email);
        return signUp;
    }

    @Test
    public void registersThenLogsInStraightAway() {
        SignUpActivity signUp = signUp("hank@globex.example");
        type(signUp, R.id.edtUserPwd, "pass1");
        click(signUp, R.id.btnRegister);
        finishTo(login, signUp);
        assertEquals(402, shadowOf(signUp).getResultCode());
        await(login::isFinishing);
        next(login, MainActivity.class);
    }

    @Test
    public void signUpRefusesAnInvalidEmail() {
        SignUpActivity signUp = signUp("hank.globex.example");
        click(signUp, R.id.btnRegister);
        assertEquals("Enter valid email address", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsAPasswordResetLink() throws Exception {
        String email = register("Acme");
        click(login, R.id.txtFgtPwd);
        ForgotPwdActivity forgot = next(login, ForgotPwdActivity.class);
        type(forgot, R.id.edtForgotPwd, email);
        click(forgot, R.id.txtResetPwd);
        awaitToast("A link to reset your password has been sent to " + email);
        await(forgot::isFinishing);
    }
}
