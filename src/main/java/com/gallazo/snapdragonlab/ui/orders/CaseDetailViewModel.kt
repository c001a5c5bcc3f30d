package com.gallazo.snapdragonlab.ui.orders

/** Statement accepting responsibility for the fitment after a defective impression. */
const val fitmentAckStatement =
    "I acknowledge this impression was flagged as defective and accept responsibility " +
    "for the fitment of the final restoration."
