package io.embrace.example;

import android.view.View;
import android.widget.Toast;

/** Implements View.OnClickListener and declares onClick(View): matches the interface directive. */
public class HelloClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        Toast.makeText(view.getContext(), Greeting.text(), Toast.LENGTH_SHORT).show();
    }
}
