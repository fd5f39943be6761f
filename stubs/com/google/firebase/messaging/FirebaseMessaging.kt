// Stand-in for FirebaseMessaging of com.google.firebase:firebase-messaging. The real client
// needs Google Play services on the device and Google's servers to issue a token, and these
// machines have neither. This one holds only the members MainActivity calls, answers through
// the real Task API (play-services-tasks), checks topic names as FCM does and issues one random
// token per app instance.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val token = UUID.randomUUID().toString()

    fun subscribeToTopic(topic: String): Task<Void> {
        if (!TOPIC_NAME.matches(topic)) {
            return Tasks.forException(IllegalArgumentException("Invalid topic name: $topic"))
        }
        return Tasks.forResult(null)
    }

    fun getToken(): Task<String> = Tasks.forResult(token)

    companion object {
        private val TOPIC_NAME = Regex("[a-zA-Z0-9-_.~%]{1,900}")
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
