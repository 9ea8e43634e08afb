/*
 * Adapts MainViewModel to a function taking a name and an AndroidTemplate, forwarding both to
 * createAndroidProject.
 */
package com.drarero.mh.ui

internal class CreateAndroidProjectRef(private val receiver: MainViewModel) : (String, com.drarero.mh.model.AndroidTemplate) -> Unit {
  override fun invoke(name: String, template: com.drarero.mh.model.AndroidTemplate) {
    receiver.createAndroidProject(name, template)
  }
}
