package io.dcloud;

import android.app.Activity;

/** Stand-in of the host's launcher activity, the one the page lives in. */
public class PandoraEntry extends Activity {
}
