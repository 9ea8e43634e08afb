/*
 * Three risk grades; compareTo follows declaration order, so SAFE is lowest and HIGH highest.
 */
package com.drarero.mh.model

enum class RiskLevel {
    SAFE,
    REVIEW,
    HIGH
}
