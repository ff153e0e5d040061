/*
 * PLYManager matches a plan to its product by id and to store ownership by store_product_id.
 */
package io.fenteno.models

data class PLYPlan(val id: String, val vendorId: String, val store_product_id: String?)
