package com.sollavo.v2.activities

import androidx.appcompat.app.AppCompatActivity

/**
 * The screen of a sounding wake-up alarm. Its content joins with the alarm; app-open ads already skip it.
 */
class AlarmActivity : AppCompatActivity()
