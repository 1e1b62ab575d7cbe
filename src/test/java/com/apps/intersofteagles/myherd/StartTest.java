package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.apps.intersofteagles.myherd.Activity.v2.SignUp;

import org.junit.Test;

import java.io.File;

/** The start: the launcher routes a fresh install to sign-up; the screen is saved as a picture and its texts printed. */
public class StartTest extends AppTest {
    @Test
    public void freshInstallStartsAtSignUp() throws Exception {
        Activity screen = start();
        File png = screenshot(screen, "start");
        System.out.println("Screen reached: " + screen.getClass().getName() + " (" + png.getPath() + ")");
        System.out.println("Visible texts: " + texts(screen.getWindow().getDecorView()));
        assertEquals(SignUp.class, screen.getClass());
    }
}
