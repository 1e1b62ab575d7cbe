/*
 * Walks the launcher's sign-up and sign-in paths against the backend replacement. A new farmer
 * signs up and lands on the dashboard, a form with an empty field is held back, and an existing
 * farmer gets in after a wrong password. Server state is set up or checked with plain HTTP calls,
 * and each test takes a fresh number from newPhone so that its records do not collide with another
 * test's.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.apps.intersofteagles.myherd.Activity.v2.DashBoard;
import com.apps.intersofteagles.myherd.Activity.v2.SignUp;
import com.apps.intersofteagles.myherd.Fragment.v2.InitMainDataFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.SignInFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.SignUpFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


/** Signing up and signing in from the launcher, against the backend replacement. */
public class SignUpTest extends AppTest {

    @Test
    public void newFarmerSignsUpAndNextStartGoesToDashBoard() throws Exception {
        String phone = newPhone();
        Activity dashBoard = signUp(phone, "secret1");
        assertEquals(DashBoard.class, dashBoard.getClass());
        // The backend's validate call answers status_code 100 for the phone and password just
        // registered.
        assertTrue(get("https://www.smart-cow.appspot.com/android_validate_user?mobile=" + phone + "&password=secret1")
                .contains("\"status_code\":100"));

        // A second start of the app skips sign-up and opens the dashboard directly.
        assertEquals(DashBoard.class, start().getClass());
    }

    @Test
    public void emptyRequiredFieldIsRefused() {
        Activity signUp = start();
        View form = signUpForm(signUp, newPhone());
        // The form is filled with an empty value, which the password field must refuse.
        fill(form, "");
        click(form, R.id.submit);
        TextView password = form.findViewById(R.id.password).findViewById(R.id.value);
        assertEquals("Required", String.valueOf(password.getError()));
        // Showing the error does not unmask the password.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(shown(signUp, R.id.main_container, SignUpFragment.class).isVisible());
    }

    @Test
    public void existingFarmerSignsInAfterWrongPassword() throws Exception {
        String phone = newPhone();
        // The farmer is created only on the server, so the app has no local record of this phone.
        assertTrue(get("http://www.smart-cow.appspot.com/admin/signup_farmer?mobile=" + phone
                + "&password=pass22&first_name=Peter&second_name=Kamau&email=p%40example.com&county=Nyeri%20County"
                + "&location=Othaya&farm=Hilltop&category=PERMANENT").contains("\"success\""));

        Activity signUp = start();
        View step = atPhoneStep(signUp);
        type(step, R.id.phone, phone);
        click(step, R.id.submit);
        View passwordStep = shown(signUp, R.id.main_container, SignInFragment.class).requireView();
        // A new sign-in view replaces the phone step, so the test waits until the shown view
        // differs from that step.
        waitFor(() -> shown(signUp, R.id.main_container, SignInFragment.class).requireView() != step);
        passwordStep = shown(signUp, R.id.main_container, SignInFragment.class).requireView();
        // The password step hides the phone field.
        assertEquals(View.GONE, passwordStep.findViewById(R.id.phone).getVisibility());

        assertTrue(((TextView) passwordStep.findViewById(R.id.password).findViewById(R.id.value)).getTransformationMethod()
                instanceof PasswordTransformationMethod);
        type(passwordStep, R.id.password, "wrong");
        click(passwordStep, R.id.submit);
        // A wrong password keeps the user on the same step and brings an "Incorrect password"
        // toast.
        waitFor(() -> "Incorrect password".equals(ShadowToast.getTextOfLatestToast()));

        type(passwordStep, R.id.password, "pass22");
        click(passwordStep, R.id.submit);
        // The right password shows the initial data fragment before the dashboard opens.
        shown(signUp, R.id.main_container, InitMainDataFragment.class);
        Activity dashBoard = next(signUp);
        assertEquals(DashBoard.class, dashBoard.getClass());
    }
}
