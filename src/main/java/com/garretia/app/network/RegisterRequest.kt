/*
 * Registration fields; unlike LoginRequest, phone here is non-null and has no default.
 */
package com.garretia.app.network

data class RegisterRequest(
    val username: String,
    val password: String,
    val phone: String  // 注册必须填写电话
)
