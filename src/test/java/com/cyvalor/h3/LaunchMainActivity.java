package com.cyvalor.h3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (Robolectric plays Android): launches MainActivity, reports that the entry page finished,
 * lets the splash time pass and prints what the app shows. Run: mvn -q test -Dtest=LaunchMainActivity
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMainActivity {

    @Test
    public void launch() {
        Shell shell = new Shell();
        System.out.println("loaded: " + shell.web.getLastLoadedUrl());
        System.out.println("splash visible: " + shell.shows(R.id.splashView));
        shell.web.getWebViewClient().onPageFinished(shell.webView, shell.web.getLastLoadedUrl());
        System.out.println("page finished, evaluated: " + shell.web.getLastEvaluatedJavascript());
        Shell.idleFor(3000);
        System.out.println("after the splash time, evaluated: " + shell.web.getLastEvaluatedJavascript());
        System.out.println("splash visible: " + shell.shows(R.id.splashView)
                + ", web view visible: " + shell.shows(R.id.webView)
                + ", error overlay visible: " + shell.shows(R.id.errorOverlay));
    }
}
