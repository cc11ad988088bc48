package com.example.paymentspeaker.app

/**
 * Declares an empty class with no members or behavior.
 */
class MainActivityBackports
