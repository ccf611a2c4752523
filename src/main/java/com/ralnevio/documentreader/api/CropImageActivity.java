/*
 * Builds a vertical screen in code, with the image from the reader's current results filling the
 * height above two buttons. Every way out, whether either button or Back, passes one action code
 * to DocumentReader.notifyClient and then closes the activity.
 */
package com.ralnevio.documentreader.api;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevio.documentreader.api.results.DocumentReaderResults;

/**
 * Shows the document image the core cut out of the last result (graphic field 207) for the user
 * to accept (action 1) or reject (action 2); the answer reaches the completion of
 * DocumentReader.startManualCrop.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        // With no results yet, the image view stays empty, but both buttons still work.
        DocumentReaderResults results = DocumentReader.Instance().documentReaderResults;
        if (results != null) image.setImageBitmap(results.getGraphicFieldImageByType(207));
        // A height of 0 with weight 1 makes the image take all the height the two buttons leave.
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(button(android.R.string.ok, 1));
        layout.addView(button(android.R.string.cancel, 2));
        setContentView(layout);
    }

    private Button button(int text, final int action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(action);
            }
        });
        return button;
    }

    @Override
    public void onBackPressed() {
        // Back counts as a rejection, so the waiting completion still gets an answer when the user
        // leaves this way.
        finishWith(2);
    }

    private void finishWith(int action) {
        // The client is told before the activity finishes, and the error argument is always null
        // here.
        DocumentReader.Instance().notifyClient(action, null);
        finish();
    }
}
