package com.sollavo.v2.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.player.Constants
import com.sollavo.core.player.playback.PlaybackService

/**
 * The screen of a sounding wake-up alarm: the station that plays, and snooze and dismiss, which go to the player
 * service. App-open ads skip it.
 */
class AlarmActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)
        // Set once from the data store. The label does not follow a later station change.
        findViewById<TextView>(R.id.alarm_station).text = SollavoDataStore.getInstance().currentStationName
        findViewById<View>(R.id.alarm_snooze).setOnClickListener { send(Constants.ACTION_SNOOZE) }
        findViewById<View>(R.id.alarm_dismiss).setOnClickListener { send(Constants.ACTION_DISMISS) }
    }

    private fun send(action: String) {
        // The service carries out the action. The screen closes right after sending and does not
        // wait for the result.
        startService(Intent(this, PlaybackService::class.java).setAction(action))
        finish()
    }
}
