/*
 * A thin composable entry point that delegates to VodTvApplication.
 */
package com.prinolix.tv

import androidx.compose.runtime.Composable
import com.prinolix.tv.ui.VodTvApplication

@Composable
fun VodTvApp() {
    VodTvApplication()
}
