/*
 * Builds the activity's whole UI in code: one button titled with the greeting that, when tapped,
 * shows a toast through HelloClickListener.
 */
package io.embrace.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

/** Extends android.app.Activity and declares onCreate(Bundle): matches the class directive. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Activity requires the super call; skipping it makes the framework throw.
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText(Greeting.text());
        button.setOnClickListener(new HelloClickListener());
        // The button becomes the entire content view, with no layout file.
        setContentView(button);
    }
}
