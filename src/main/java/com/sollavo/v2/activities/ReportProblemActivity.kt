package com.sollavo.v2.activities

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bralevio.v2.rc.R
import com.sollavo.v2.presenters.repository.ReportProblemRepository

/** The "report a problem" form: the user's email and message go to the server with the phone's log. */
class ReportProblemActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_problem)
        val repository = ReportProblemRepository(this)
        val email: EditText = findViewById(R.id.report_email)
        val message: EditText = findViewById(R.id.report_message)
        val result: TextView = findViewById(R.id.report_result)
        // Observed with this activity as owner, so no answers arrive after it is destroyed. true
        // shows the sent text and false the failure.
        repository.responseLiveData.observe(this) { sent ->
            result.setText(if (sent) R.string.report_sent else R.string.report_failed)
        }
        findViewById<TextView>(R.id.report_send).setOnClickListener {
            // Cleared on each send, so an earlier result does not stand for the new attempt.
            result.text = ""
            // The texts go as typed, empty ones included.
            repository.sendReport(email.text.toString(), message.text.toString())
        }
    }
}
