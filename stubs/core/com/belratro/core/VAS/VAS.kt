// A stand-in for the maker's core library VAS classes VASTrigger and VASManager: the order's
// value-added-service activities, shown in a dialog before or after an order line is handled.
package com.belratro.core.VAS

import android.app.AlertDialog
import android.content.Context
import org.json.JSONArray
import java.util.UUID

enum class VASTrigger { BEFORE, AFTER }

object VASManager {
    private class VASActivity(val trigger: String, val orderLine: UUID?, val description: String)

    private var activities: List<VASActivity> = emptyList()

    fun setActivitiesFromJson(array: JSONArray?) {
        val list = mutableListOf<VASActivity>()
        if (array != null) {
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                // isNull covers both a missing key and a JSON null (optString would give "null").
                val orderLine = if (json.isNull("order_line")) null else UUID.fromString(json.getString("order_line"))
                list.add(VASActivity(json.optString("trigger"), orderLine, json.optString("description")))
            }
        }
        activities = list
    }

    // referenceId null means the order's own activities (those without an order line).
    fun showDialogForActivitiesWithTrigger(context: Context, trigger: VASTrigger, referenceId: UUID?, callback: () -> Unit) {
        val descriptions = activities
            .filter { it.trigger == trigger.name && it.orderLine == referenceId }
            .map { it.description }
        if (descriptions.isEmpty()) {
            callback()
            return
        }
        AlertDialog.Builder(context)
            .setMessage(descriptions.joinToString("\n"))
            .setPositiveButton(android.R.string.ok) { _, _ -> callback() }
            .show()
    }
}
