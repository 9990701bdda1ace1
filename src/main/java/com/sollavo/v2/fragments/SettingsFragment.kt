package com.sollavo.v2.fragments

import android.app.TimePickerDialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.bralevio.v2.rc.R
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.utils.AlarmWakeUpManager
import com.sollavo.v2.view.preference.TextPreference

/** The settings page: the wake-up alarm's on/off, time and station. A change of the first two sets the alarm anew. */
class SettingsFragment : PreferenceFragmentCompat() {

    private val settings = PreferenceSettings.getInstance()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)
        // The !! needs these keys in R.xml.settings; a missing one throws here.
        val alarmOn: SwitchPreferenceCompat = findPreference("alarm_on")!!
        val time: TextPreference = findPreference("alarm_time")!!
        val station: TextPreference = findPreference("alarm_station")!!
        alarmOn.isChecked = settings.isAlarmExists
        alarmOn.setOnPreferenceChangeListener { _, on ->
            settings.isAlarmExists = on as Boolean
            setAlarm()
            true
        }
        // alarmTime holds minutes since midnight: 450 shows as "07:30".
        time.valueText = String.format("%02d:%02d", settings.alarmTime / 60, settings.alarmTime % 60)
        time.setOnPreferenceClickListener {
            TimePickerDialog(requireContext(), { _, hour, minute ->
                settings.alarmTime = hour * 60 + minute
                time.valueText = String.format("%02d:%02d", hour, minute)
                setAlarm()
            }, settings.alarmTime / 60, settings.alarmTime % 60, true).show()
            true
        }
        val stations = SollavoDataStore.getInstance().stationsInfo
        // An id not among the known stations shows the current-station text.
        station.valueText = stations.firstOrNull { it.id == settings.alarmsStation }?.name
            ?: getString(R.string.alarm_station_current)
        station.setOnPreferenceClickListener {
            // Read again on each click. which indexes this same list, so the id and name kept
            // always match.
            val names = SollavoDataStore.getInstance().stationsInfo
            AlertDialog.Builder(requireContext()).setTitle(R.string.alarm_station_title)
                .setItems(names.map { it.name }.toTypedArray()) { _, which ->
                    settings.alarmsStation = names[which].id
                    station.valueText = names[which].name
                }.show()
            true
        }
    }

    private fun setAlarm() {
        // The manager is given a context before it is asked to set the next alarm.
        AlarmWakeUpManager.getInstance().setContext(requireContext())
        AlarmWakeUpManager.getInstance().setupNextAlarmIfNeed()
    }
}
