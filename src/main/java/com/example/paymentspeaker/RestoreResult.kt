package com.example.paymentspeaker

/** Result of a restore: the owner shop, the owner shop choices and the associate shop. */
data class RestoreResult(
    val ownerShop: String?,
    val ownerChoices: List<MyShop>,
    val associateShop: String?,
) {
    /**
     * True only when the restore found no shop of either kind.
     */
    val nothing: Boolean get() = ownerShop == null && ownerChoices.isEmpty() && associateShop == null
}
