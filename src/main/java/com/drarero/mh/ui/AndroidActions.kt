package com.drarero.mh.ui

import com.drarero.mh.model.AndroidTemplate

internal fun MainViewModel.createAndroidProject(name: String, template: AndroidTemplate): Unit = TODO("[android]")
internal fun MainViewModel.cancelAndroidBuild(): Unit = TODO("[android]")
internal fun MainViewModel.saveAndroidBuildRecord(projectId: String): Unit = TODO("[android]")
internal fun MainViewModel.refreshAndroidApkInfo(): Unit = TODO("[android]")
