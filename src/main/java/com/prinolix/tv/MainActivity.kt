/*
 * Hosts the Compose UI: when created, the activity makes VodTvApp its whole content.
 */
package com.prinolix.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            VodTvApp()
        }
    }
}
