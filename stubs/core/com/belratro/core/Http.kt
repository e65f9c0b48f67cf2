// A stand-in for the maker's core library class Http: JSON requests to the server through Volley.
package com.belratro.core

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

object Http {
    lateinit var queue: RequestQueue

    fun init(context: Context) {
        queue = Volley.newRequestQueue(context.applicationContext)
    }

    fun makeApiGETRequest(
        context: Context,
        url: String,
        success: (JSONObject) -> Unit,
        error: (VolleyError) -> Unit,
        done: (() -> Unit)? = null
    ) {
        send(context, Request.Method.GET, url, null, success, error, done)
    }

    fun makeApiPOSTRequest(
        context: Context,
        url: String,
        data: JSONObject,
        success: (JSONObject) -> Unit,
        error: (VolleyError) -> Unit,
        done: (() -> Unit)? = null
    ) {
        send(context, Request.Method.POST, url, data, success, error, done)
    }

    fun getHeaders(context: Context, sharedPref: SharedPreferences): MutableMap<String, String> {
        val token = sharedPref.getString(context.getString(R.string.saved_token_key), "")
        return mutableMapOf(
            "Content-Type" to "application/json",
            "Authorization" to "Token $token"
        )
    }

    fun getErrorMsg(error: VolleyError?): Int {
        return if (error is ParseError) R.string.request_error_parse else R.string.request_error_server
    }

    fun uploadImage(context: Context, base64: String, url: String, type: String) {
        val data = JSONObject()
        data.put("file", base64)
        data.put("type", type)
        makeApiPOSTRequest(context, url, data, {}, { e ->
            Toast.makeText(context, context.getString(getErrorMsg(e), "Server"), Toast.LENGTH_SHORT).show()
        })
    }

    private fun send(
        context: Context,
        method: Int,
        url: String,
        data: JSONObject?,
        success: (JSONObject) -> Unit,
        error: (VolleyError) -> Unit,
        done: (() -> Unit)?
    ) {
        // The token is read from the app's preference file.
        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        val request = object : JsonObjectRequest(method, url, data,
            Response.Listener<JSONObject> { response ->
                success(response)
                done?.invoke()
            },
            Response.ErrorListener { e ->
                error(e)
                done?.invoke()
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                return Http.getHeaders(context, sharedPref)
            }
        }
        queue.add(request)
    }
}
