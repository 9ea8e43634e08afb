package com.drarero.mh.ui

internal fun MainViewModel.startAntigravityLogin(): Unit = TODO("[antigravity]")
internal fun MainViewModel.submitAntigravityCode(code: String): Unit = TODO("[antigravity]")
internal fun MainViewModel.logoutAntigravity(): Unit = TODO("[antigravity]")
internal fun MainViewModel.refreshAntigravityModels(): Unit = TODO("[antigravity]")
internal fun MainViewModel.setAntigravityModel(model: String): Unit = TODO("[antigravity]")
internal fun MainViewModel.setAntigravityEffort(effort: String): Unit = TODO("[antigravity]")
