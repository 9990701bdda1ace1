package com.sollavo.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bralevio.v2.rc.R;

/**
 * Stand-in for the sign-in service's screen, which can't be had here: the user types an email and signs in; the
 * screen answers RESULT_OK with the email under "email". Back answers RESULT_CANCELED.
 */
public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_in_title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        EditText email = new EditText(this);
        email.setId(R.id.sign_in_email);
        email.setHint(R.string.sign_in_email_hint);
        Button signIn = new Button(this);
        signIn.setId(R.id.sign_in_button);
        signIn.setText(R.string.sign_in_title);
        signIn.setOnClickListener(v -> {
            if (TextUtils.isEmpty(email.getText())) return;
            setResult(RESULT_OK, new Intent().putExtra("email", email.getText().toString()));
            finish();
        });
        layout.addView(email);
        layout.addView(signIn);
        setContentView(layout);
    }
}
