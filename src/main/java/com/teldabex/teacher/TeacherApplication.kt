/*
 * Hilt application class that triggers generation of the dependency container.
 */
package com.teldabex.teacher

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class TeacherApplication : Application()
