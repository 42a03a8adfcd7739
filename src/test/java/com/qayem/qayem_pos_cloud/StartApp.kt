package com.qayem.qayem_pos_cloud

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: launches MainActivity under Robolectric, delivers the call given by
 * -Dchannel, -Dmethod and -Dargs (a JSON object; "bytes" as text) and prints the reply.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val json = JSONObject(System.getProperty("args") ?: "{}")
        val args = json.keys().asSequence().associateWith { key ->
            if (key == "bytes") json.getString(key).toByteArray() else json.get(key)
        }
        println("reply: " + activity.call(System.getProperty("channel"), System.getProperty("method"), args))
    }
}
