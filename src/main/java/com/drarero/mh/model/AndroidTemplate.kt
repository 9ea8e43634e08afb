package com.drarero.mh.model

import com.drarero.mh.R

enum class AndroidTemplate(val titleRes: Int, val descriptionRes: Int) {
    COMPOSE(R.string.project_type_compose, R.string.project_type_compose_desc),
    XML(R.string.project_type_xml, R.string.project_type_xml_desc),
}
