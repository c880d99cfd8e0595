/*
 * Shows a date picker that starts at the date held in date, or at 1 January 1990 when none is set.
 * Dates after the moment the dialog was created cannot be picked. The chosen date is stored back
 * into date and passed to onDateSet.
 */
package com.fenraria.profile_feature.activities.register

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class GJDatePickerFragment : DialogFragment(),
    DatePickerDialog.OnDateSetListener {

    companion object {
        const val yearFirstReasonableDate = 1990
        const val monthFirstReasonableDate = 0 //months start with 0
        const val dayFirstReasonableDate = 1 //days start with 1
    }

    var date: Date? = null
    var onDateSet: ((Date) -> Unit)? = null

    override fun onCreateDialog(bundle: Bundle?): Dialog {

        var year = yearFirstReasonableDate
        var month = monthFirstReasonableDate
        var day = dayFirstReasonableDate
        if(date != null) {
            val c = GregorianCalendar.getInstance()
            c.time = date!!
            year = c.get(Calendar.YEAR)
            month = c.get(Calendar.MONTH)
            day = c.get(Calendar.DAY_OF_MONTH)
        }
        // activity!! throws if the fragment is not attached when the dialog is created.
        val dpd = DatePickerDialog(activity!!, this, year, month, day)
        dpd.datePicker.maxDate = (Date().time)

        return dpd
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {

        val calendar: Calendar =
            GregorianCalendar.getInstance(Locale.ENGLISH)
        // Only year, month and day are set. The time of day stays at the moment of picking, so two
        // picks of the same day give different Date values.
        calendar.set(year, month, dayOfMonth)
        date = calendar.time

        onDateSet?.invoke(date!!)
    }

}
