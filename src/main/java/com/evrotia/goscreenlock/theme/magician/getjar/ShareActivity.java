package com.evrotia.goscreenlock.theme.magician.getjar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Started by the host after the unlock, with the saved screenshot's path in "filePath": offers
 * the picture to the system share sheet, then finishes.
 */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        String filePath = getIntent().getStringExtra("filePath");
        if (filePath != null) {
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        }
        startActivity(Intent.createChooser(share, null));
        finish();
    }
}
