/*
 * Pairs a permission type with a mutable flag that says whether it is granted.
 */
package io.evbenor.core.controllers

data class Permission(
    val type: PermissionType,
    var isGranted: Boolean)
