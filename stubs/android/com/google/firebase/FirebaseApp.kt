/*
 * Stand-in for Firebase's app registry. initializeApp reads the settings that a google-services
 * file gives (the project_id string resource) and answers null without them.
 */
package com.google.firebase

import android.content.Context

class FirebaseOptions(val projectId: String?)

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.toList() }

        fun initializeApp(context: Context): FirebaseApp? {
            val id = context.resources.getIdentifier("project_id", "string", context.packageName)
            if (id == 0) return null
            return FirebaseApp(FirebaseOptions(context.getString(id))).also { synchronized(apps) { apps += it } }
        }
    }
}
