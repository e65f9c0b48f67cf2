package com.belratro.inbound.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.core.os.ConfigurationCompat
import com.belratro.inbound.R
import java.text.DateFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * This class holds special utils methods for strings
 */
object StringUtils {
    /**
     * Formats the given number by locale and remove trailing zero's (if needed)
     * @param context Context
     * @param value Double
     * @return String
     */
    fun formatNumber(context: Context, value: Double?): String {
        // A null value is formatted as 0.0, giving "0".
        val formattedNumber = context.resources.getString(
                R.string.float_format,
                value ?: 0.0
        )
        return trimTrailingZero(formattedNumber)
    }

    /**
     * Formats the given number by locale and remove trailing zero's (if needed)
     * @param context Context
     * @param value Float
     * @return String
     */
    fun formatNumber(context: Context, value: Float?): String {
        val formattedNumber = context.resources.getString(
                R.string.float_format,
                value ?: 0f
        )
        return trimTrailingZero(formattedNumber)
    }

    /**
     * Formats the given number by locale
     * @param context Context
     * @param value Integer
     * @return String
     */
    fun formatNumber(context: Context, value: Int?): String {
        // Not trimmed, because an integer format has no decimal part.
        return context.resources.getString(
                R.string.int_format,
                value ?: 0
        )
    }

    /**
     * Removes the trailing zero's (including the decimal separator)
     * This function uses the current (locale) decimal separator
     * @param str String
     * @return String
     */
    private fun trimTrailingZero(str: String): String {
        // Uses the default locale's separator, not the context's.
        val symbols = DecimalFormatSymbols.getInstance()
        val decimalSeparatorSymbol = symbols.decimalSeparator
        // Without this guard, integers would lose real zeros: "100" would become "1".
        if (str.indexOf(decimalSeparatorSymbol) < 0) {
            return str
        }
        // Strips zeros after the separator, e.g. "12.500" to "12.5" and "3.000" to "3.".
        val trimmedZero = str.replace(("0*$").toRegex(), "")
        // Escaped because a "." separator would otherwise match any character; this turns "3."
        // into "3".
        val re = (Regex.escape(decimalSeparatorSymbol.toString()) + "$").toRegex()
        return trimmedZero.replace(re, "")
    }

    /**
     * Formats the given text to HTML text
     * @param str String
     * @return Spanned
     */
    fun formatHTML(str: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(str)
        }
    }

    @SuppressLint("SimpleDateFormat")
    fun parseDateToLocalized(dateParseFormat: SimpleDateFormat,
                             dateStr: String?,
                             dateStyle: Int = DateFormat.SHORT): String {
        // The locale comes from system resources rather than an app context.
        val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
        // A null string, unparseable text or a null parse result all return "".
        if (dateStr == null) {
            return ""
        }
        val date: Date?
        try {
            date = dateParseFormat.parse(dateStr)
        } catch (ex: ParseException) {
            return ""
        }

        if (date == null) {
            return ""
        }

        val formatter = DateFormat.getDateInstance(dateStyle, locale)
        return formatter.format(date)
    }

    @SuppressLint("SimpleDateFormat")
    fun parseDateFromLocalized(dateParseFormat: SimpleDateFormat,
                               dateStr: String?,
                               dateStyle: Int = DateFormat.SHORT): String {
        val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]

        if (dateStr == null) {
            return ""
        }
        val date: Date?
        try {
            // Parsing uses the localized style; the result is written back in dateParseFormat.
            val formatter = DateFormat.getDateInstance(dateStyle, locale)
            date = formatter.parse(dateStr)
        } catch (ex: ParseException) {
            return ""
        }

        if (date == null) {
            return ""
        }

        return dateParseFormat.format(date)
    }

    /**
     * Turns a null string to an empty String.
     *
     * @param str String value
     * @return String value
     */
    fun nullToEmpty(str: String?): String {
        // Blank strings and the literal text "null" also count as empty.
        return if (str == null || str.isBlank() || str == "null") {
            ""
        } else {
            str
        }
    }

    /**
     * Tells whether a string is empty, as nullToEmpty sees it.
     *
     * @param str String value
     * @return Boolean value
     */
    fun checkIfEmpty(str: String?): Boolean {
        return nullToEmpty(str).isEmpty()
    }

    /**
     * Turns a null string to a dash (-).
     *
     * @param str String value
     * @return String value
     */
    fun nullToDash(str: String?): String {
        // Any non-empty result here means str is not null, which the !! below relies on. The
        // result is returned untrimmed.
        return if (nullToEmpty(str).isEmpty()) {
            "-"
        } else {
            str!!
        }
    }
}
