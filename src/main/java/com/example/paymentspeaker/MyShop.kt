package com.example.paymentspeaker

/** A shop the signed-in account belongs to. */
data class MyShop(val groupId: String, val name: String, val associates: Int)
