package com.drarero.mh.ui

internal fun MainViewModel.installAppUpdate(): Unit = TODO("[update]")
internal fun MainViewModel.setDebugUpdateManifestUrl(url: String): Unit = TODO("[update]")
internal fun MainViewModel.clearDebugUpdateManifestUrl(): Unit = TODO("[update]")
