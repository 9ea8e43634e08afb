/*
 * Hosts the whole app in one Compose screen: it builds a MainViewModel from the application, then
 * redraws the themed app whenever the view model's state flow changes, so a new theme mode applies
 * at once.
 */
package com.drarero.mh

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.drarero.mh.ui.MainViewModel
import com.drarero.mh.ui.PocketDevApp
import com.drarero.mh.ui.theme.PocketDevTheme

class MainActivity : ComponentActivity() {
    lateinit var viewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = MainViewModel(application)
        setContent {
            val state by viewModel.state.collectAsState()
            PocketDevTheme(state.themeMode) { PocketDevApp(viewModel) }
        }
    }
}
