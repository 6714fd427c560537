// Stand-in for the ID-card scan screen (Megvii's camera screen, not served by any registry): a
// plain Activity. The licence check keeps it from being opened.
package com.megvii.demo.activity;

import android.app.Activity;

public class IDCardDetectActivity extends Activity {
}
