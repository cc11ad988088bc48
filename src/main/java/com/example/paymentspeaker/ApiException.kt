package com.example.paymentspeaker

/** Carries a status code alongside the error message. */
class ApiException(message: String, val code: Int = 0) : Exception(message)
