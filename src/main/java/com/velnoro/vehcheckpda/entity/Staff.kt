/*
 * Holds a person's name and ID card number, both nullable, with data-class equality.
 */
package com.velnoro.vehcheckpda.entity

data class Staff(
    var name: String? = null,
    var idCardNum: String? = null
)
