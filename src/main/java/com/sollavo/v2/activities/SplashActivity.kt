package com.sollavo.v2.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, TabsBaseActivity::class.java)
        // All launch extras pass on. With none, the main screen starts without extras.
        this.intent.extras?.let { intent.putExtras(it) }
        startActivity(intent)
        // Finished so that back does not return here.
        finish()
    }
}
