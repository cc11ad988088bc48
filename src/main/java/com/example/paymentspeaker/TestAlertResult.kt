/*
 * Pairs two counts, a delivered number and a total number.
 */
package com.example.paymentspeaker

data class TestAlertResult(val delivered: Int, val total: Int)
