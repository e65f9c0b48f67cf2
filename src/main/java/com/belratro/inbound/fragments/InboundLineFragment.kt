package com.belratro.inbound.fragments

import android.app.DatePickerDialog
import android.content.Context
import com.belratro.core.CustomTextInput
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private const val ARG_ORDER = "order"
private const val ARG_INITIAL_SCANNED_PAIR = "initially_scanned_pair"
private const val ARG_INDEX = "index"

fun CustomTextInput.transformIntoDatePicker(
    context: Context,
    maxDate: Date? = null
) {
    // Without focus the keyboard never opens; a tap opens the date picker instead.
    isFocusableInTouchMode = false
    isClickable = true
    isFocusable = false

    // One calendar is shared across taps, so the dialog reopens on the last chosen date, starting
    // at today.
    val myCalendar = Calendar.getInstance()
    val datePickerOnDataSetListener =
        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            // monthOfYear is zero-based, matching Calendar.MONTH.
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // Output is a zero-padded year-month-day string.
            val myFormat = "yyyy-MM-dd"
            val sdf = SimpleDateFormat(myFormat, Locale.getDefault())
            setText(sdf.format(myCalendar.time))
        }

    setOnClickListener {
        DatePickerDialog(context, datePickerOnDataSetListener, myCalendar.get(Calendar.YEAR),
            myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).run {
            show()
        }
    }
}
